package expo.modules.petoverlay

/**
 * Una pelea en cinco tiempos.
 */
enum class FaseDePelea { Encaro, Intercambio, Remate, Expulsion, Retirada }
