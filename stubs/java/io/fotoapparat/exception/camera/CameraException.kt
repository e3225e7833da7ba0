// Stand-in for Fotoapparat's camera error (see io/fotoapparat/Fotoapparat.kt).
package io.fotoapparat.exception.camera

class CameraException(message: String) : RuntimeException(message)
