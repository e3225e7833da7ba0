package com.galnodor.core

import com.galnodor.client.Driver
import com.galnodor.client.Ride

interface RideManager {
	suspend fun getCurrentRide(): Ride?
	suspend fun getRideById(id: String): Ride?
	suspend fun getDriverByRide(id: String): Driver?

	private class RideManagerImpl : RideManager {
		private var currentRide: Ride? = null
		private var currentDriver: Driver? = null

		override suspend fun getCurrentRide(): Ride? {
			return currentRide
		}

		override suspend fun getRideById(id: String): Ride? {
			return try {
				// A fetch happens only when the id changes. If the fetch throws, the previous ride
				// stays cached.
				if (currentRide?.objectId == id) {
					currentRide
				} else {
					currentRide = Ride.getById(id)
					currentRide
				}
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
		}

		override suspend fun getDriverByRide(id: String): Driver? {
			return try {
				// The requested ride, or null when it cannot be loaded: then there is no driver
				val ride = getRideById(id)
				// A cached driver is reused only while its objectId matches the ride's driver. Two
				// nulls also count as a match.
				if (currentDriver?.objectId == ride?.driver?.objectId) {
					currentDriver
				} else {
					currentDriver = ride?.driver?.objectId?.let {
						Driver.getById(it)
					}
					currentDriver
				}
			} catch (e: Exception) {
				e.printStackTrace()
				null
			}
		}

	}

	companion object {
		private var instance: RideManagerImpl? = null

		/**
		 * Locking stops concurrent first calls from creating two instances.
		 */
		@Synchronized
		fun getInstance(): RideManager {
			if (instance == null) {
				instance = RideManagerImpl()
			}

			return instance as RideManager
		}
	}
}
