package com.galnodor.util

/** The ride rating (AvaliacaoCorrida) class and its fields. */
object Const {
    const val RIDE_CLASS = ParseKeys.RIDE_CLASS
    const val CLIENT_CLASS = ParseKeys.CLIENT_CLASS
    const val AVALIACAO_CORRIDA_CLASS = "AvaliacaoCorrida"
    const val COMMENT = "comentario"
    const val RATING_DRIVER = "notaMotorista"
    const val RATING_MOTORCYCLE = "notaVeiculo"
    const val RATING_HELMET = "notaCapacete"
}
