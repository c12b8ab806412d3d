/*
 * Stores and reads ride-offer rows in the SQLite table offers through Room, implementing OfferDao.
 * One insert adapter, built once in init, binds every OfferEntity field to a 33-column INSERT.
 * Reads either stream results as a Flow that reruns whenever offers changes (observeRecent,
 * observeCountSince) or run once as suspend calls (pendingSync). A sync cycle is expected to call
 * pendingSync, upload those rows, then pass their ids to markSynced, while pruneOlderThan trims
 * old history. All methods share the one RoomDatabase and take connections from it per call, so no
 * statement outlives a single call.
 */
package com.elnotro.copilot.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements OfferDao against one RoomDatabase. The row layout is spelled out three times: in the
 * INSERT column list, in the bind indices and in the constructor order used when reading. A column
 * added to OfferEntity must be added in all three places, in the same position.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
internal class OfferDao_Impl(
  __db: RoomDatabase,
) : OfferDao {
  /**
   * Database handle shared by every method. Writes go through performSuspending and observers
   * through createFlow, which is how Room learns that offers changed and reruns the Flows.
   */
  private val __db: RoomDatabase

  /**
   * Prepared once and reused by insert. It holds no per-row state, so concurrent inserts do not
   * share data through it.
   */
  private val __insertAdapterOfOfferEntity: EntityInsertAdapter<OfferEntity>
  init {
    this.__db = __db
    // Anonymous adapter whose SQL and bind order must stay aligned. Bind index N fills the Nth
    // column named in createQuery.
    this.__insertAdapterOfOfferEntity = object : EntityInsertAdapter<OfferEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL. An entity built with id 0 therefore gets a
      // fresh row id from SQLite when id is the integer primary key, while a nonzero id is written
      // as given. INSERT OR ABORT makes a duplicate id fail the statement instead of replacing the
      // existing row.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `offers` (`id`,`capturedAt`,`synced`,`platform`,`parserId`,`parserVersion`,`market`,`currency`,`price`,`pickupDistanceKm`,`pickupTimeMin`,`dropDistanceKm`,`dropTimeMin`,`rating`,`stops`,`surgeMultiplier`,`pickupAddress`,`dropAddress`,`labelInfo`,`lat`,`lng`,`totalDistanceKm`,`totalTimeMin`,`valuePerKm`,`valuePerHour`,`valuePerMin`,`profit`,`profitPct`,`profitPerHour`,`semaphore`,`confidence`,`rawOcr`,`screenshotPath`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds positions 1 to 33 in the exact column order of the INSERT. Non-null fields are bound
      // directly, and each nullable field gets an explicit bindNull so a missing value is stored
      // as SQL NULL rather than a default number or empty text.
      protected override fun bind(statement: SQLiteStatement, entity: OfferEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.capturedAt)
        // SQLite has no boolean type, so synced is stored as 1 or 0. pendingSync filters on synced
        // = 0 and markSynced writes 1, so these two values are what the sync queries rely on.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        statement.bindText(4, entity.platform)
        statement.bindText(5, entity.parserId)
        // Widened from Int to Long because the statement only binds 64-bit integers. Reading
        // narrows it back with toInt.
        statement.bindLong(6, entity.parserVersion.toLong())
        statement.bindText(7, entity.market)
        statement.bindText(8, entity.currency)
        // Each nullable column repeats this pattern: the property is read once into a local, so
        // the null check and the bind see the same value. A null price is stored as NULL, not 0.0.
        val _tmpPrice: Double? = entity.price
        if (_tmpPrice == null) {
          statement.bindNull(9)
        } else {
          statement.bindDouble(9, _tmpPrice)
        }
        val _tmpPickupDistanceKm: Double? = entity.pickupDistanceKm
        if (_tmpPickupDistanceKm == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, _tmpPickupDistanceKm)
        }
        val _tmpPickupTimeMin: Double? = entity.pickupTimeMin
        if (_tmpPickupTimeMin == null) {
          statement.bindNull(11)
        } else {
          statement.bindDouble(11, _tmpPickupTimeMin)
        }
        val _tmpDropDistanceKm: Double? = entity.dropDistanceKm
        if (_tmpDropDistanceKm == null) {
          statement.bindNull(12)
        } else {
          statement.bindDouble(12, _tmpDropDistanceKm)
        }
        val _tmpDropTimeMin: Double? = entity.dropTimeMin
        if (_tmpDropTimeMin == null) {
          statement.bindNull(13)
        } else {
          statement.bindDouble(13, _tmpDropTimeMin)
        }
        val _tmpRating: Double? = entity.rating
        if (_tmpRating == null) {
          statement.bindNull(14)
        } else {
          statement.bindDouble(14, _tmpRating)
        }
        // stops is the one nullable integer column, so it uses bindLong after widening instead of
        // bindDouble.
        val _tmpStops: Int? = entity.stops
        if (_tmpStops == null) {
          statement.bindNull(15)
        } else {
          statement.bindLong(15, _tmpStops.toLong())
        }
        val _tmpSurgeMultiplier: Double? = entity.surgeMultiplier
        if (_tmpSurgeMultiplier == null) {
          statement.bindNull(16)
        } else {
          statement.bindDouble(16, _tmpSurgeMultiplier)
        }
        val _tmpPickupAddress: String? = entity.pickupAddress
        if (_tmpPickupAddress == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpPickupAddress)
        }
        val _tmpDropAddress: String? = entity.dropAddress
        if (_tmpDropAddress == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpDropAddress)
        }
        val _tmpLabelInfo: String? = entity.labelInfo
        if (_tmpLabelInfo == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpLabelInfo)
        }
        val _tmpLat: Double? = entity.lat
        if (_tmpLat == null) {
          statement.bindNull(20)
        } else {
          statement.bindDouble(20, _tmpLat)
        }
        val _tmpLng: Double? = entity.lng
        if (_tmpLng == null) {
          statement.bindNull(21)
        } else {
          statement.bindDouble(21, _tmpLng)
        }
        val _tmpTotalDistanceKm: Double? = entity.totalDistanceKm
        if (_tmpTotalDistanceKm == null) {
          statement.bindNull(22)
        } else {
          statement.bindDouble(22, _tmpTotalDistanceKm)
        }
        val _tmpTotalTimeMin: Double? = entity.totalTimeMin
        if (_tmpTotalTimeMin == null) {
          statement.bindNull(23)
        } else {
          statement.bindDouble(23, _tmpTotalTimeMin)
        }
        val _tmpValuePerKm: Double? = entity.valuePerKm
        if (_tmpValuePerKm == null) {
          statement.bindNull(24)
        } else {
          statement.bindDouble(24, _tmpValuePerKm)
        }
        val _tmpValuePerHour: Double? = entity.valuePerHour
        if (_tmpValuePerHour == null) {
          statement.bindNull(25)
        } else {
          statement.bindDouble(25, _tmpValuePerHour)
        }
        val _tmpValuePerMin: Double? = entity.valuePerMin
        if (_tmpValuePerMin == null) {
          statement.bindNull(26)
        } else {
          statement.bindDouble(26, _tmpValuePerMin)
        }
        val _tmpProfit: Double? = entity.profit
        if (_tmpProfit == null) {
          statement.bindNull(27)
        } else {
          statement.bindDouble(27, _tmpProfit)
        }
        val _tmpProfitPct: Double? = entity.profitPct
        if (_tmpProfitPct == null) {
          statement.bindNull(28)
        } else {
          statement.bindDouble(28, _tmpProfitPct)
        }
        val _tmpProfitPerHour: Double? = entity.profitPerHour
        if (_tmpProfitPerHour == null) {
          statement.bindNull(29)
        } else {
          statement.bindDouble(29, _tmpProfitPerHour)
        }
        // semaphore and confidence are non-nullable, so they are bound without a null branch. A
        // null cannot reach here from Kotlin code.
        statement.bindText(30, entity.semaphore)
        // Stored as a double. A Float widened to Double and narrowed back with toFloat returns the
        // same Float, so 0.85f round-trips as 0.85f.
        statement.bindDouble(31, entity.confidence.toDouble())
        val _tmpRawOcr: String? = entity.rawOcr
        if (_tmpRawOcr == null) {
          statement.bindNull(32)
        } else {
          statement.bindText(32, _tmpRawOcr)
        }
        val _tmpScreenshotPath: String? = entity.screenshotPath
        if (_tmpScreenshotPath == null) {
          statement.bindNull(33)
        } else {
          statement.bindText(33, _tmpScreenshotPath)
        }
      }
    }
  }

  /**
   * Runs as a write in a transaction and returns the row id of the inserted row. Callers that
   * passed id 0 use this value to learn the id SQLite assigned. A constraint failure propagates as
   * an exception from the adapter, and no row is kept.
   */
  public override suspend fun insert(offer: OfferEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfOfferEntity.insertAndReturnId(_connection, offer)
    _result
  }

  /**
   * Emits the newest limit offers, sorted by capturedAt descending, and emits again after any
   * write to offers through this database, including inserts, markSynced and prunes. With limit 0
   * the list is empty, and a negative limit means no upper bound in SQLite.
   */
  public override fun observeRecent(limit: Int): Flow<List<OfferEntity>> {
    val _sql: String = "SELECT * FROM offers ORDER BY capturedAt DESC LIMIT ?"
    // The table name list tells Room which invalidations should rerun this block. The block runs
    // again from scratch on each change, rather than patching the previous list.
    return createFlow(__db, false, arrayOf("offers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is the LIMIT value, at index 1.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Column positions are looked up by name once per run instead of per row, because SELECT *
        // gives no fixed order. If a column is missing from the table, this throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfParserId: Int = getColumnIndexOrThrow(_stmt, "parserId")
        val _columnIndexOfParserVersion: Int = getColumnIndexOrThrow(_stmt, "parserVersion")
        val _columnIndexOfMarket: Int = getColumnIndexOrThrow(_stmt, "market")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPickupDistanceKm: Int = getColumnIndexOrThrow(_stmt, "pickupDistanceKm")
        val _columnIndexOfPickupTimeMin: Int = getColumnIndexOrThrow(_stmt, "pickupTimeMin")
        val _columnIndexOfDropDistanceKm: Int = getColumnIndexOrThrow(_stmt, "dropDistanceKm")
        val _columnIndexOfDropTimeMin: Int = getColumnIndexOrThrow(_stmt, "dropTimeMin")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfStops: Int = getColumnIndexOrThrow(_stmt, "stops")
        val _columnIndexOfSurgeMultiplier: Int = getColumnIndexOrThrow(_stmt, "surgeMultiplier")
        val _columnIndexOfPickupAddress: Int = getColumnIndexOrThrow(_stmt, "pickupAddress")
        val _columnIndexOfDropAddress: Int = getColumnIndexOrThrow(_stmt, "dropAddress")
        val _columnIndexOfLabelInfo: Int = getColumnIndexOrThrow(_stmt, "labelInfo")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfTotalDistanceKm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceKm")
        val _columnIndexOfTotalTimeMin: Int = getColumnIndexOrThrow(_stmt, "totalTimeMin")
        val _columnIndexOfValuePerKm: Int = getColumnIndexOrThrow(_stmt, "valuePerKm")
        val _columnIndexOfValuePerHour: Int = getColumnIndexOrThrow(_stmt, "valuePerHour")
        val _columnIndexOfValuePerMin: Int = getColumnIndexOrThrow(_stmt, "valuePerMin")
        val _columnIndexOfProfit: Int = getColumnIndexOrThrow(_stmt, "profit")
        val _columnIndexOfProfitPct: Int = getColumnIndexOrThrow(_stmt, "profitPct")
        val _columnIndexOfProfitPerHour: Int = getColumnIndexOrThrow(_stmt, "profitPerHour")
        val _columnIndexOfSemaphore: Int = getColumnIndexOrThrow(_stmt, "semaphore")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRawOcr: Int = getColumnIndexOrThrow(_stmt, "rawOcr")
        val _columnIndexOfScreenshotPath: Int = getColumnIndexOrThrow(_stmt, "screenshotPath")
        // Rows are collected into a fresh list each run. An empty table yields an empty list, not
        // null.
        val _result: MutableList<OfferEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one. Each pass builds
        // exactly one OfferEntity.
        while (_stmt.step()) {
          val _item: OfferEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpSynced: Boolean
          val _tmp: Int
          // Any nonzero value reads as true. A stored 1 gives true, a stored 0 gives false, and a
          // stored 2 would also give true.
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          _tmpSynced = _tmp != 0
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpParserId: String
          _tmpParserId = _stmt.getText(_columnIndexOfParserId)
          val _tmpParserVersion: Int
          // Read as Long and narrowed to Int to match the Int property written by bind.
          _tmpParserVersion = _stmt.getLong(_columnIndexOfParserVersion).toInt()
          val _tmpMarket: String
          _tmpMarket = _stmt.getText(_columnIndexOfMarket)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          // The isNull check comes before reading. It keeps SQL NULL as a Kotlin null instead of
          // converting it to a number, which preserves the difference between no price and a price
          // of 0.0.
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPickupDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfPickupDistanceKm)) {
            _tmpPickupDistanceKm = null
          } else {
            _tmpPickupDistanceKm = _stmt.getDouble(_columnIndexOfPickupDistanceKm)
          }
          val _tmpPickupTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfPickupTimeMin)) {
            _tmpPickupTimeMin = null
          } else {
            _tmpPickupTimeMin = _stmt.getDouble(_columnIndexOfPickupTimeMin)
          }
          val _tmpDropDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDropDistanceKm)) {
            _tmpDropDistanceKm = null
          } else {
            _tmpDropDistanceKm = _stmt.getDouble(_columnIndexOfDropDistanceKm)
          }
          val _tmpDropTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfDropTimeMin)) {
            _tmpDropTimeMin = null
          } else {
            _tmpDropTimeMin = _stmt.getDouble(_columnIndexOfDropTimeMin)
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpStops: Int?
          if (_stmt.isNull(_columnIndexOfStops)) {
            _tmpStops = null
          } else {
            // The stored integer is read as Long and narrowed to Int, the reverse of the widening
            // in bind.
            _tmpStops = _stmt.getLong(_columnIndexOfStops).toInt()
          }
          val _tmpSurgeMultiplier: Double?
          if (_stmt.isNull(_columnIndexOfSurgeMultiplier)) {
            _tmpSurgeMultiplier = null
          } else {
            _tmpSurgeMultiplier = _stmt.getDouble(_columnIndexOfSurgeMultiplier)
          }
          val _tmpPickupAddress: String?
          if (_stmt.isNull(_columnIndexOfPickupAddress)) {
            _tmpPickupAddress = null
          } else {
            _tmpPickupAddress = _stmt.getText(_columnIndexOfPickupAddress)
          }
          val _tmpDropAddress: String?
          if (_stmt.isNull(_columnIndexOfDropAddress)) {
            _tmpDropAddress = null
          } else {
            _tmpDropAddress = _stmt.getText(_columnIndexOfDropAddress)
          }
          val _tmpLabelInfo: String?
          if (_stmt.isNull(_columnIndexOfLabelInfo)) {
            _tmpLabelInfo = null
          } else {
            _tmpLabelInfo = _stmt.getText(_columnIndexOfLabelInfo)
          }
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLng: Double?
          if (_stmt.isNull(_columnIndexOfLng)) {
            _tmpLng = null
          } else {
            _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          }
          val _tmpTotalDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceKm)) {
            _tmpTotalDistanceKm = null
          } else {
            _tmpTotalDistanceKm = _stmt.getDouble(_columnIndexOfTotalDistanceKm)
          }
          val _tmpTotalTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfTotalTimeMin)) {
            _tmpTotalTimeMin = null
          } else {
            _tmpTotalTimeMin = _stmt.getDouble(_columnIndexOfTotalTimeMin)
          }
          val _tmpValuePerKm: Double?
          if (_stmt.isNull(_columnIndexOfValuePerKm)) {
            _tmpValuePerKm = null
          } else {
            _tmpValuePerKm = _stmt.getDouble(_columnIndexOfValuePerKm)
          }
          val _tmpValuePerHour: Double?
          if (_stmt.isNull(_columnIndexOfValuePerHour)) {
            _tmpValuePerHour = null
          } else {
            _tmpValuePerHour = _stmt.getDouble(_columnIndexOfValuePerHour)
          }
          val _tmpValuePerMin: Double?
          if (_stmt.isNull(_columnIndexOfValuePerMin)) {
            _tmpValuePerMin = null
          } else {
            _tmpValuePerMin = _stmt.getDouble(_columnIndexOfValuePerMin)
          }
          val _tmpProfit: Double?
          if (_stmt.isNull(_columnIndexOfProfit)) {
            _tmpProfit = null
          } else {
            _tmpProfit = _stmt.getDouble(_columnIndexOfProfit)
          }
          val _tmpProfitPct: Double?
          if (_stmt.isNull(_columnIndexOfProfitPct)) {
            _tmpProfitPct = null
          } else {
            _tmpProfitPct = _stmt.getDouble(_columnIndexOfProfitPct)
          }
          val _tmpProfitPerHour: Double?
          if (_stmt.isNull(_columnIndexOfProfitPerHour)) {
            _tmpProfitPerHour = null
          } else {
            _tmpProfitPerHour = _stmt.getDouble(_columnIndexOfProfitPerHour)
          }
          val _tmpSemaphore: String
          _tmpSemaphore = _stmt.getText(_columnIndexOfSemaphore)
          val _tmpConfidence: Float
          // Read as a double and narrowed to Float, which undoes the widening done when binding
          // confidence.
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpRawOcr: String?
          if (_stmt.isNull(_columnIndexOfRawOcr)) {
            _tmpRawOcr = null
          } else {
            _tmpRawOcr = _stmt.getText(_columnIndexOfRawOcr)
          }
          val _tmpScreenshotPath: String?
          if (_stmt.isNull(_columnIndexOfScreenshotPath)) {
            _tmpScreenshotPath = null
          } else {
            _tmpScreenshotPath = _stmt.getText(_columnIndexOfScreenshotPath)
          }
          // The arguments are positional and must follow OfferEntity's constructor order, which
          // matches the INSERT column order.
          _item = OfferEntity(_tmpId,_tmpCapturedAt,_tmpSynced,_tmpPlatform,_tmpParserId,_tmpParserVersion,_tmpMarket,_tmpCurrency,_tmpPrice,_tmpPickupDistanceKm,_tmpPickupTimeMin,_tmpDropDistanceKm,_tmpDropTimeMin,_tmpRating,_tmpStops,_tmpSurgeMultiplier,_tmpPickupAddress,_tmpDropAddress,_tmpLabelInfo,_tmpLat,_tmpLng,_tmpTotalDistanceKm,_tmpTotalTimeMin,_tmpValuePerKm,_tmpValuePerHour,_tmpValuePerMin,_tmpProfit,_tmpProfitPct,_tmpProfitPerHour,_tmpSemaphore,_tmpConfidence,_tmpRawOcr,_tmpScreenshotPath)
          _result.add(_item)
        }
        _result
      } finally {
        // Runs whether the loop finished or threw, so each emission closes its own statement.
        _stmt.close()
      }
    }
  }

  /**
   * The lower bound is exclusive. With sinceMs = 1000, a row captured at exactly 1000 is not counted.
   */
  public override fun observeCountSince(sinceMs: Long): Flow<Int> {
    // Counts offers captured strictly after sinceMs. The result is a single number, so no column
    // lookup by name is needed.
    val _sql: String = "SELECT COUNT(*) FROM offers WHERE capturedAt > ?"
    // Like observeRecent, this reruns after any write to offers, so the count rises after an
    // insert and can drop after a prune.
    return createFlow(__db, false, arrayOf("offers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, sinceMs)
        val _result: Int
        // COUNT(*) always yields exactly one row, even on an empty table where it reports 0. The
        // else branch returns 0 if no row comes back.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column. The Long count is narrowed to Int for the
          // Flow<Int> type.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of up to limit offers not yet synced, oldest capturedAt first. Repeated sync
   * passes therefore drain the backlog in capture order. The result is not observed, so later
   * inserts are picked up only by the next call.
   */
  public override suspend fun pendingSync(limit: Int): List<OfferEntity> {
    // Matches only rows stored with synced bound as 0. Rows updated by markSynced drop out of
    // later results.
    val _sql: String = "SELECT * FROM offers WHERE synced = 0 ORDER BY capturedAt ASC LIMIT ?"
    // Passed as read-only and not in a transaction, since it runs a single SELECT.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds LIMIT at index 1, with the same meaning as in observeRecent.
        _stmt.bindLong(_argIndex, limit.toLong())
        // Same name-based column lookup as observeRecent. A schema without one of these columns
        // fails here.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCapturedAt: Int = getColumnIndexOrThrow(_stmt, "capturedAt")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfPlatform: Int = getColumnIndexOrThrow(_stmt, "platform")
        val _columnIndexOfParserId: Int = getColumnIndexOrThrow(_stmt, "parserId")
        val _columnIndexOfParserVersion: Int = getColumnIndexOrThrow(_stmt, "parserVersion")
        val _columnIndexOfMarket: Int = getColumnIndexOrThrow(_stmt, "market")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfPickupDistanceKm: Int = getColumnIndexOrThrow(_stmt, "pickupDistanceKm")
        val _columnIndexOfPickupTimeMin: Int = getColumnIndexOrThrow(_stmt, "pickupTimeMin")
        val _columnIndexOfDropDistanceKm: Int = getColumnIndexOrThrow(_stmt, "dropDistanceKm")
        val _columnIndexOfDropTimeMin: Int = getColumnIndexOrThrow(_stmt, "dropTimeMin")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfStops: Int = getColumnIndexOrThrow(_stmt, "stops")
        val _columnIndexOfSurgeMultiplier: Int = getColumnIndexOrThrow(_stmt, "surgeMultiplier")
        val _columnIndexOfPickupAddress: Int = getColumnIndexOrThrow(_stmt, "pickupAddress")
        val _columnIndexOfDropAddress: Int = getColumnIndexOrThrow(_stmt, "dropAddress")
        val _columnIndexOfLabelInfo: Int = getColumnIndexOrThrow(_stmt, "labelInfo")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLng: Int = getColumnIndexOrThrow(_stmt, "lng")
        val _columnIndexOfTotalDistanceKm: Int = getColumnIndexOrThrow(_stmt, "totalDistanceKm")
        val _columnIndexOfTotalTimeMin: Int = getColumnIndexOrThrow(_stmt, "totalTimeMin")
        val _columnIndexOfValuePerKm: Int = getColumnIndexOrThrow(_stmt, "valuePerKm")
        val _columnIndexOfValuePerHour: Int = getColumnIndexOrThrow(_stmt, "valuePerHour")
        val _columnIndexOfValuePerMin: Int = getColumnIndexOrThrow(_stmt, "valuePerMin")
        val _columnIndexOfProfit: Int = getColumnIndexOrThrow(_stmt, "profit")
        val _columnIndexOfProfitPct: Int = getColumnIndexOrThrow(_stmt, "profitPct")
        val _columnIndexOfProfitPerHour: Int = getColumnIndexOrThrow(_stmt, "profitPerHour")
        val _columnIndexOfSemaphore: Int = getColumnIndexOrThrow(_stmt, "semaphore")
        val _columnIndexOfConfidence: Int = getColumnIndexOrThrow(_stmt, "confidence")
        val _columnIndexOfRawOcr: Int = getColumnIndexOrThrow(_stmt, "rawOcr")
        val _columnIndexOfScreenshotPath: Int = getColumnIndexOrThrow(_stmt, "screenshotPath")
        val _result: MutableList<OfferEntity> = mutableListOf()
        // Row mapping is identical to observeRecent. A change to how a column is read must be made
        // in both places.
        while (_stmt.step()) {
          val _item: OfferEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCapturedAt: Long
          _tmpCapturedAt = _stmt.getLong(_columnIndexOfCapturedAt)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          // Always false for rows this query matches, since it filters on synced = 0.
          _tmpSynced = _tmp != 0
          val _tmpPlatform: String
          _tmpPlatform = _stmt.getText(_columnIndexOfPlatform)
          val _tmpParserId: String
          _tmpParserId = _stmt.getText(_columnIndexOfParserId)
          val _tmpParserVersion: Int
          _tmpParserVersion = _stmt.getLong(_columnIndexOfParserVersion).toInt()
          val _tmpMarket: String
          _tmpMarket = _stmt.getText(_columnIndexOfMarket)
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpPrice: Double?
          if (_stmt.isNull(_columnIndexOfPrice)) {
            _tmpPrice = null
          } else {
            _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          }
          val _tmpPickupDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfPickupDistanceKm)) {
            _tmpPickupDistanceKm = null
          } else {
            _tmpPickupDistanceKm = _stmt.getDouble(_columnIndexOfPickupDistanceKm)
          }
          val _tmpPickupTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfPickupTimeMin)) {
            _tmpPickupTimeMin = null
          } else {
            _tmpPickupTimeMin = _stmt.getDouble(_columnIndexOfPickupTimeMin)
          }
          val _tmpDropDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfDropDistanceKm)) {
            _tmpDropDistanceKm = null
          } else {
            _tmpDropDistanceKm = _stmt.getDouble(_columnIndexOfDropDistanceKm)
          }
          val _tmpDropTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfDropTimeMin)) {
            _tmpDropTimeMin = null
          } else {
            _tmpDropTimeMin = _stmt.getDouble(_columnIndexOfDropTimeMin)
          }
          val _tmpRating: Double?
          if (_stmt.isNull(_columnIndexOfRating)) {
            _tmpRating = null
          } else {
            _tmpRating = _stmt.getDouble(_columnIndexOfRating)
          }
          val _tmpStops: Int?
          if (_stmt.isNull(_columnIndexOfStops)) {
            _tmpStops = null
          } else {
            _tmpStops = _stmt.getLong(_columnIndexOfStops).toInt()
          }
          val _tmpSurgeMultiplier: Double?
          if (_stmt.isNull(_columnIndexOfSurgeMultiplier)) {
            _tmpSurgeMultiplier = null
          } else {
            _tmpSurgeMultiplier = _stmt.getDouble(_columnIndexOfSurgeMultiplier)
          }
          val _tmpPickupAddress: String?
          if (_stmt.isNull(_columnIndexOfPickupAddress)) {
            _tmpPickupAddress = null
          } else {
            _tmpPickupAddress = _stmt.getText(_columnIndexOfPickupAddress)
          }
          val _tmpDropAddress: String?
          if (_stmt.isNull(_columnIndexOfDropAddress)) {
            _tmpDropAddress = null
          } else {
            _tmpDropAddress = _stmt.getText(_columnIndexOfDropAddress)
          }
          val _tmpLabelInfo: String?
          if (_stmt.isNull(_columnIndexOfLabelInfo)) {
            _tmpLabelInfo = null
          } else {
            _tmpLabelInfo = _stmt.getText(_columnIndexOfLabelInfo)
          }
          val _tmpLat: Double?
          if (_stmt.isNull(_columnIndexOfLat)) {
            _tmpLat = null
          } else {
            _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          }
          val _tmpLng: Double?
          if (_stmt.isNull(_columnIndexOfLng)) {
            _tmpLng = null
          } else {
            _tmpLng = _stmt.getDouble(_columnIndexOfLng)
          }
          val _tmpTotalDistanceKm: Double?
          if (_stmt.isNull(_columnIndexOfTotalDistanceKm)) {
            _tmpTotalDistanceKm = null
          } else {
            _tmpTotalDistanceKm = _stmt.getDouble(_columnIndexOfTotalDistanceKm)
          }
          val _tmpTotalTimeMin: Double?
          if (_stmt.isNull(_columnIndexOfTotalTimeMin)) {
            _tmpTotalTimeMin = null
          } else {
            _tmpTotalTimeMin = _stmt.getDouble(_columnIndexOfTotalTimeMin)
          }
          val _tmpValuePerKm: Double?
          if (_stmt.isNull(_columnIndexOfValuePerKm)) {
            _tmpValuePerKm = null
          } else {
            _tmpValuePerKm = _stmt.getDouble(_columnIndexOfValuePerKm)
          }
          val _tmpValuePerHour: Double?
          if (_stmt.isNull(_columnIndexOfValuePerHour)) {
            _tmpValuePerHour = null
          } else {
            _tmpValuePerHour = _stmt.getDouble(_columnIndexOfValuePerHour)
          }
          val _tmpValuePerMin: Double?
          if (_stmt.isNull(_columnIndexOfValuePerMin)) {
            _tmpValuePerMin = null
          } else {
            _tmpValuePerMin = _stmt.getDouble(_columnIndexOfValuePerMin)
          }
          val _tmpProfit: Double?
          if (_stmt.isNull(_columnIndexOfProfit)) {
            _tmpProfit = null
          } else {
            _tmpProfit = _stmt.getDouble(_columnIndexOfProfit)
          }
          val _tmpProfitPct: Double?
          if (_stmt.isNull(_columnIndexOfProfitPct)) {
            _tmpProfitPct = null
          } else {
            _tmpProfitPct = _stmt.getDouble(_columnIndexOfProfitPct)
          }
          val _tmpProfitPerHour: Double?
          if (_stmt.isNull(_columnIndexOfProfitPerHour)) {
            _tmpProfitPerHour = null
          } else {
            _tmpProfitPerHour = _stmt.getDouble(_columnIndexOfProfitPerHour)
          }
          val _tmpSemaphore: String
          _tmpSemaphore = _stmt.getText(_columnIndexOfSemaphore)
          val _tmpConfidence: Float
          _tmpConfidence = _stmt.getDouble(_columnIndexOfConfidence).toFloat()
          val _tmpRawOcr: String?
          if (_stmt.isNull(_columnIndexOfRawOcr)) {
            _tmpRawOcr = null
          } else {
            _tmpRawOcr = _stmt.getText(_columnIndexOfRawOcr)
          }
          val _tmpScreenshotPath: String?
          if (_stmt.isNull(_columnIndexOfScreenshotPath)) {
            _tmpScreenshotPath = null
          } else {
            _tmpScreenshotPath = _stmt.getText(_columnIndexOfScreenshotPath)
          }
          // Same positional constructor call as in observeRecent.
          _item = OfferEntity(_tmpId,_tmpCapturedAt,_tmpSynced,_tmpPlatform,_tmpParserId,_tmpParserVersion,_tmpMarket,_tmpCurrency,_tmpPrice,_tmpPickupDistanceKm,_tmpPickupTimeMin,_tmpDropDistanceKm,_tmpDropTimeMin,_tmpRating,_tmpStops,_tmpSurgeMultiplier,_tmpPickupAddress,_tmpDropAddress,_tmpLabelInfo,_tmpLat,_tmpLng,_tmpTotalDistanceKm,_tmpTotalTimeMin,_tmpValuePerKm,_tmpValuePerHour,_tmpValuePerMin,_tmpProfit,_tmpProfitPct,_tmpProfitPerHour,_tmpSemaphore,_tmpConfidence,_tmpRawOcr,_tmpScreenshotPath)
          _result.add(_item)
        }
        _result
      } finally {
        // Closed in finally, so a failing row read does not leave the statement open.
        _stmt.close()
      }
    }
  }

  /**
   * Sets synced to 1 for every listed id in one UPDATE. The SQL text is built per call because the
   * number of ids varies. Ids with no matching row are ignored, and a repeated id changes nothing
   * extra. For example, ids [4, 9, 9] produce IN (?,?,?) and update at most two rows.
   */
  public override suspend fun markSynced(ids: List<Long>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE offers SET synced = 1 WHERE id IN (")
    val _inputSize: Int = ids.size
    // Appends one placeholder per id, comma separated. Three ids give ?,?,? and an empty list
    // appends nothing.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Runs as a write in a transaction, so the rows it covers are either all updated or, on
    // failure, all left unsynced.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binds the ids in list order, starting at 1, so the count and order of placeholders and
        // values stay aligned.
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // Running step executes the UPDATE. It returns no rows, so its result is not read.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes offers older than beforeMs regardless of synced, so an unsynced row captured before
   * the bound is removed too. Observers of offers rerun after the delete.
   */
  public override suspend fun pruneOlderThan(beforeMs: Long) {
    // The bound is exclusive, so a row at exactly beforeMs is kept.
    val _sql: String = "DELETE FROM offers WHERE capturedAt < ?"
    // Runs as a write in a transaction, like insert and markSynced.
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // beforeMs is compared against capturedAt, so both must use the same time unit and origin.
        _stmt.bindLong(_argIndex, beforeMs)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exposes the type converters this DAO depends on. The list is empty because every column maps
   * directly to a Long, Double, Int, Float or String, and booleans are handled inline as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
