/*
 * Maps each pet animation to the sound intention it expresses, or to null when that animation
 * plays no sound, through one `when` with no `else` branch. Any new PetAnimation value therefore
 * needs its own branch here. Several animations share one intention; for example, Playing,
 * Zoomies, Pouncing, Dancing and ChasingTail all give Juego.
 */
package expo.modules.petoverlay

/**
 * Qué intención sonora expresa cada animación del pet; null si la animación
 * no suena.
 */
object SonidoDeLaAnimacion {
    /**
     * The result depends only on the animation passed in, and callers must read null as "play
     * nothing".
     */
    fun de(animacion: PetAnimation): Intencion? = when (animacion) {
        // Values listed with commas share the single result after the arrow.
        PetAnimation.Idle,
        PetAnimation.Walking,
        PetAnimation.Sitting,
        PetAnimation.WatchingScreen -> null

        PetAnimation.Sleeping -> Intencion.Ronquido
        PetAnimation.LookingAround -> Intencion.Pregunta
        PetAnimation.RequestingAttention -> Intencion.Saludo
        PetAnimation.RequestingFood -> Intencion.Queja
        PetAnimation.Playing -> Intencion.Juego
        PetAnimation.Eating -> Intencion.Masticar
        // BeingPetted stays silent, while Hugging, Rolling, Basking and Cuddling purr.
        PetAnimation.BeingPetted -> null
        PetAnimation.Praised -> Intencion.Alegria
        // Corrected reuses the same complaint as RequestingFood.
        PetAnimation.Corrected -> Intencion.Queja
        PetAnimation.Wary -> null
        PetAnimation.Arriving -> Intencion.Saludo
        PetAnimation.Greeting -> Intencion.Saludo
        PetAnimation.Talking -> Intencion.Pregunta
        PetAnimation.Scuffling -> Intencion.Gruñido
        PetAnimation.Hugging -> Intencion.Ronroneo
        PetAnimation.Grooming -> null
        PetAnimation.Leaving -> Intencion.Despedida
        PetAnimation.Stretching -> Intencion.Estiron
        PetAnimation.Yawning -> Intencion.Bostezo
        PetAnimation.Scratching -> Intencion.Sacudida
        PetAnimation.ShakingOff -> Intencion.Sacudida
        PetAnimation.Sneezing -> Intencion.Estornudo
        PetAnimation.Zoomies -> Intencion.Juego
        PetAnimation.Pouncing -> Intencion.Juego
        PetAnimation.Rolling -> Intencion.Ronroneo
        PetAnimation.Sniffing -> Intencion.Olfateo
        PetAnimation.Digging -> Intencion.Olfateo
        PetAnimation.Startled -> Intencion.Susto
        PetAnimation.Dancing -> Intencion.Juego
        PetAnimation.ChasingTail -> Intencion.Juego
        PetAnimation.Hiccup -> Intencion.Hipo
        // Stumbling reuses the startle sound of Startled.
        PetAnimation.Stumbling -> Intencion.Susto
        PetAnimation.Preening -> null
        PetAnimation.Peeking -> Intencion.Pregunta
        PetAnimation.Basking -> Intencion.Ronroneo
        PetAnimation.Cuddling -> Intencion.Ronroneo
        PetAnimation.Alert,
        PetAnimation.Kicking,
        PetAnimation.Blocking,
        PetAnimation.Volleying -> null
    }
}
