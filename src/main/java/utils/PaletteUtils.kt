package utils

import androidx.palette.graphics.Palette

/** Which colours of a station logo the dock takes. */
object PaletteUtils {

    /**
     * For the texts and icons over the blurred logo: its light vibrant or light muted colour, else
     * the text colour that reads on its main colour.
     */
    @JvmStatic
    fun getTitleSwatch(palette: Palette): Palette.Swatch? =
        palette.lightVibrantSwatch ?: palette.lightMutedSwatch ?: palette.dominantSwatch?.let { Palette.Swatch(it.titleTextColor, 1) }

    /** For the spectrum bars and the line: its vibrant colour, else its main one. */
    @JvmStatic
    fun getBarsSwatch(palette: Palette): Palette.Swatch? = palette.vibrantSwatch ?: palette.dominantSwatch
}
