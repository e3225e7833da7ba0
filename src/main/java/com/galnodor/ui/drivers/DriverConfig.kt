/*
 * Declares an empty DriverConfig class with an empty nested Builder.
 */
package com.galnodor.ui.drivers

class DriverConfig {
    class Builder
}
