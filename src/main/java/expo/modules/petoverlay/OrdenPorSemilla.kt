package expo.modules.petoverlay

/**
 * Ordena índices por un hash de 16 bits mezclado con la semilla:
 * la misma semilla da siempre el mismo orden.
 */
class OrdenPorSemilla(private val semilla: Int) : Comparator<Int> {

    override fun compare(a: Int, b: Int): Int {
        // Only 16 bits are kept, so distinct indices can collide and compare as equal.
        val ha = ((a + 1).toLong() * 2654435761L xor semilla * 40503L) and 0xFFFF
        val hb = ((b + 1).toLong() * 2654435761L xor semilla * 40503L) and 0xFFFF
        return ha.compareTo(hb)
    }
}
