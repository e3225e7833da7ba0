/*
 * Declares a callback that receives a driver configuration builder to apply.
 */
package com.galnodor.ui.drivers

interface DriverConfigListener {
    fun applyConfig(config: DriverConfig.Builder)
}
