/*
 * Describes a vehicle's running costs and gives a cost per km, either derived from fuel and
 * monthly figures or set by hand.
 */
package com.elnotro.copilot.model

data class VehicleProfile(
    val fuelType: FuelType = FuelType.GASOLINA,
    val kmPerUnit: Double = 12.0,
    val fuelPrice: Double = 5.80,
    val monthlyKm: Double = 4000.0,
    val monthlyFixed: Double = 900.0,
    val useComputedCost: Boolean = true,
    val manualCostPerKm: Double = 0.60
) {
    /**
     * With the defaults, 5.80 / 12 ≈ 0.483 plus 900 / 4000 = 0.225 gives about 0.708 per km; a
     * zero or negative divisor makes its part 0.
     */
    fun computedCostPerKm(): Double {
        val perKmFuel = if (kmPerUnit > 0) fuelPrice / kmPerUnit else 0.0
        val perKmFixed = if (monthlyKm > 0) monthlyFixed / monthlyKm else 0.0
        return perKmFuel + perKmFixed
    }

    fun effectiveCostPerKm(): Double =
        if (useComputedCost) computedCostPerKm() else manualCostPerKm
}
