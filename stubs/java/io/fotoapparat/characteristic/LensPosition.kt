// Stand-in for Fotoapparat's lens positions (see io/fotoapparat/Fotoapparat.kt).
package io.fotoapparat.characteristic

enum class LensPosition { Back, Front }
