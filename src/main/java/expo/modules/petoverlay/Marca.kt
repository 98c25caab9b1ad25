package expo.modules.petoverlay

/**
 * La marca que puede quedarle al personaje: cómo quedó, congelado, quemado, etc.
 */
enum class Marca {
    /**
     * Declaration order sets each ordinal, so reordering changes ordinal values.
     */
    Congelado,
    Quemado,
    Electrocutado,
    Empapado,
    Embrujado,
    Aporreado,
}
