/*
 * Implements AppDatabase for Room: it creates, validates and tracks the offers table and supplies
 * the OfferDao. On opening, the delegate from createOpenDelegate either builds the tables in a new
 * file or checks the live offers table against the expected column layout. After that, onOpen
 * starts invalidation tracking. The tracker watches only offers, so observable DAO queries re-run
 * after writes to that table. The DAO is built once, on first use, and every offerDao() call
 * shares it.
 */
package com.elnotro.copilot.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so callers on different threads get the same
   * OfferDao_Impl bound to this database.
   */
  private val _offerDao: Lazy<OfferDao> = lazy {
    OfferDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must match the @Database version. The first hash is also written into
    // room_master_table by createAllTables, so both places must change together whenever the
    // schema changes.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "4f471224cbf75af6792841d8bcd83efb", "e8366ceb55c1353e4e0af66380424d5d") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The column names, types and NOT NULL flags here must agree with onValidateSchema below,
        // or a freshly created file fails its own check. Nullable columns such as price carry no
        // NOT NULL. IF NOT EXISTS makes a repeated call harmless.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `offers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedAt` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `platform` TEXT NOT NULL, `parserId` TEXT NOT NULL, `parserVersion` INTEGER NOT NULL, `market` TEXT NOT NULL, `currency` TEXT NOT NULL, `price` REAL, `pickupDistanceKm` REAL, `pickupTimeMin` REAL, `dropDistanceKm` REAL, `dropTimeMin` REAL, `rating` REAL, `stops` INTEGER, `surgeMultiplier` REAL, `pickupAddress` TEXT, `dropAddress` TEXT, `labelInfo` TEXT, `lat` REAL, `lng` REAL, `totalDistanceKm` REAL, `totalTimeMin` REAL, `valuePerKm` REAL, `valuePerHour` REAL, `valuePerMin` REAL, `profit` REAL, `profitPct` REAL, `profitPerHour` REAL, `semaphore` TEXT NOT NULL, `confidence` REAL NOT NULL, `rawOcr` TEXT, `screenshotPath` TEXT)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row keyed 42, so running creation again overwrites the
        // stored hash instead of failing on the primary key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4f471224cbf75af6792841d8bcd83efb')")
      }

      // Only offers is dropped; the room_master_table row is overwritten later by createAllTables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `offers`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Runs on every open, so observable queries are notified of writes made through this
      // connection from then on.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before migrating; createAllTables defines none for this schema.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the live offers table with the expected layout. A false result makes opening fail
      // and carries the message built below.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsOffers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, NOT NULL flag, position in the primary key (1 only for
        // id, 0 for every other column) and default value, where null means no default.
        _columnsOffers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("capturedAt", TableInfo.Column("capturedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("platform", TableInfo.Column("platform", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("parserId", TableInfo.Column("parserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("parserVersion", TableInfo.Column("parserVersion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("market", TableInfo.Column("market", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("price", TableInfo.Column("price", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("pickupDistanceKm", TableInfo.Column("pickupDistanceKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("pickupTimeMin", TableInfo.Column("pickupTimeMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("dropDistanceKm", TableInfo.Column("dropDistanceKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("dropTimeMin", TableInfo.Column("dropTimeMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("rating", TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("stops", TableInfo.Column("stops", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("surgeMultiplier", TableInfo.Column("surgeMultiplier", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("pickupAddress", TableInfo.Column("pickupAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("dropAddress", TableInfo.Column("dropAddress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("labelInfo", TableInfo.Column("labelInfo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("lat", TableInfo.Column("lat", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("lng", TableInfo.Column("lng", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("totalDistanceKm", TableInfo.Column("totalDistanceKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("totalTimeMin", TableInfo.Column("totalTimeMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("valuePerKm", TableInfo.Column("valuePerKm", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("valuePerHour", TableInfo.Column("valuePerHour", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("valuePerMin", TableInfo.Column("valuePerMin", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("profit", TableInfo.Column("profit", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("profitPct", TableInfo.Column("profitPct", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("profitPerHour", TableInfo.Column("profitPerHour", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // After the nullable block, semaphore and confidence are NOT NULL again, matching their
        // flags in createAllTables.
        _columnsOffers.put("semaphore", TableInfo.Column("semaphore", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("confidence", TableInfo.Column("confidence", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("rawOcr", TableInfo.Column("rawOcr", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOffers.put("screenshotPath", TableInfo.Column("screenshotPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Empty sets: the expected table declares no foreign keys and no indices.
        val _foreignKeysOffers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOffers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoOffers: TableInfo = TableInfo("offers", _columnsOffers, _foreignKeysOffers, _indicesOffers)
        // read loads the actual columns, keys and indices of offers from the open connection.
        val _existingOffers: TableInfo = read(connection, "offers")
        // Any mismatch fails here, for example a column changed from REAL to TEXT without a
        // version bump and migration. The message prints the expected and found layouts one after
        // the other.
        if (!_infoOffers.equals(_existingOffers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |offers(com.elnotro.copilot.data.OfferEntity).
              | Expected:
              |""".trimMargin() + _infoOffers + """
              |
              | Found:
              |""".trimMargin() + _existingOffers)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * With no shadow tables and no views, offers is the only table registered for change tracking.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "offers")
  }

  /**
   * Clears the offers rows. Passing false tells performClear the schema has no foreign keys, which
   * matches the empty set in validation.
   */
  public override fun clearAllTables() {
    super.performClear(false, "offers")
  }

  /**
   * The converter list for OfferDao comes from OfferDao_Impl; AppDatabase.get adds no converters
   * on its builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    _typeConvertersMap.put(OfferDao::class, OfferDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty because version 1 has no auto-migrations, so no specs are required and
   * createAutoMigrations below also returns an empty list.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun offerDao(): OfferDao = _offerDao.value
}
