/*
 * Checks how PetStateFetcher.parse merges backend JSON into an existing PetVisualState: absent
 * keys keep the current value, explicit nulls clear it, unrecognised values are dropped and
 * out-of-range numbers are clamped. Visits come from an array, skipping entries that are not
 * objects.
 */
package expo.modules.petoverlay

import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las reglas con que se lee el estado que manda el backend. */
@RunWith(RobolectricTestRunner::class)
class PetStateFetcherTest {
  /**
   * Baseline with the optional fields filled in, so each assertion shows whether parse kept,
   * cleared or replaced a value.
   */
  private val actual = PetVisualState(
    name = "Tita", pelo = "rulos", colorPrincipal = 5, genoma = Genoma(), intensidadDelAdn = 0.5f,
    actividad = "Napping", species = PetSpecies.Axolotl, appearanceVariant = PetAppearanceVariant.Feminine,
    voiceSeed = 9,
  )

  @Test fun loQueNoVieneSeConservaNullLoBorraYLoDesconocidoSeDescarta() {
    assertEquals(actual, PetStateFetcher.parse("{}", actual))

    val nulos = PetStateFetcher.parse("""{"hair":null,"genome":null,"activity":null,"bodyColor":7,"dnaIntensity":3}""", actual)
    // dnaIntensity 3 comes back as 1f, so intensity is clamped to at most 1.
    assertEquals(listOf(null, null, null, 7, 1f), listOf(nulos.pelo, nulos.genoma, nulos.actividad, nulos.colorPrincipal, nulos.intensidadDelAdn))

    val raros = PetStateFetcher.parse(
      """{"hair":"mohicano","activity":{"kind":""},"needs":{"energy":140},"corazones":{"hambre":9,"energia":-1,"animo":2}}""",
      actual,
    )
    assertNull(raros.pelo)
    assertNull(raros.actividad)
    // Energy 140 is clamped to 100.
    assertEquals(100, raros.energy)
    // Hearts are clamped to 0..3: hambre 9 becomes 3, energia -1 becomes 0, animo 2 stays.
    assertEquals(Corazones(3, 0, 2), raros.corazones)
  }

  @Test fun lasVisitasQueNoSonObjetosSeDescartanYDuranNoventaSegundosALoSumo() {
    val fin = OffsetDateTime.now().plusMinutes(5)
    val estado = PetStateFetcher.parse(
      """{"visits":[5, {"otherPetName":"Rayo","endsAtUtc":"$fin","otherHair":"mohicano","":false},
        {"otherPetName":"Luna","startsAtUtc":"mañana","":null}]}""",
      actual,
    )
    val (rayo, luna) = estado.visits
    // The leading 5 is skipped, leaving two visits.
    assertEquals(2, estado.visits.size)
    assertEquals(listOf("Sniffed", "Rayo", null, false), listOf(rayo.kind, rayo.otherName, rayo.pelo, rayo.ganeYo))
    // Ending five minutes out (300 s) is capped at 90 s.
    assertEquals(90f, rayo.secondsLeft)
    // The unreadable start "mañana" counts as already started (0 s), and a visit with no end lasts
    // 90 s.
    assertEquals(listOf(0f, 90f), listOf(luna.secondsUntilStart, luna.secondsLeft))
    assertNull(luna.ganeYo)
  }
}
