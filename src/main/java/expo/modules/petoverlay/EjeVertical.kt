package expo.modules.petoverlay

// Dónde está cada cosa de altura en la silueta.
class EjeVertical(val piso: Float, val cadera: Float, val cuello: Float, val coronilla: Float){
    // El medio de la silueta, entre el piso y la coronilla.
    val medioDeLaSilueta: Float
        get() = (piso + coronilla) / 2f
}
