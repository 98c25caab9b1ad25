package expo.modules.petoverlay

// El estado de una pelea en curso.
data class EnPelea(
    val fase: FaseDePelea, val ronda: Int, val atacaElAnfitrion: Boolean,
    val golpe: Momento, val desdeElContacto: Float, val fuga: Float, val ganaElAnfitrion: Boolean,
)
