package expo.modules.petoverlay

/**
 * Lo que el bicho quiere decirle al chico.
 */
enum class Intencion {
  Saludo,
  Pregunta,
  Mimo,
  Susto,
  Alegria,
  Queja,
  Bostezo,
  Masticar,
  Ronroneo,
  Juego,
  Estiron,
  Gruñido,
  Olfateo,
  Estornudo,
  Hipo,
  Sacudida,
  Despedida,
  Ronquido,
}
