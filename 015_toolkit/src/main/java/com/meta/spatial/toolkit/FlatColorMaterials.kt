/*
 * Builds flat-colour Material objects from 24-bit RGB integers and publishes a fixed palette of
 * them as named constants on a companion object. generateFlatColor does all the work: it splits
 * the integer into red, green and blue bytes, scales each to the 0..1 range and sets alpha to 1.
 * Each palette property is a lazy delegate, so its Material is built on first read and then
 * reused. Nothing else is shared between properties, and no call order is required. Reading any
 * property is the only entry point.
 */
package com.meta.spatial.toolkit

import com.meta.spatial.core.Color4

/**
 * The class is abstract and its only constructor is private, so it can never be instantiated. A
 * subclass declared outside it cannot call that constructor either. In practice it serves only as
 * a holder for its companion members.
 */
abstract class FlatColorMaterials private constructor() {
    /**
     * Every palette entry and the conversion helper live here, so callers reach them as
     * FlatColorMaterials.NAME without needing an instance.
     */
    companion object {
        /**
         * Converts a packed 0xRRGGBB integer into a fresh Material whose only configured property
         * is baseColor. Visibility is internal, so code outside this module can read the palette
         * but cannot mint new colours through this helper. Any bits above the low 24 are masked
         * away and ignored, so an alpha byte passed in the top byte has no effect.
         */
        internal fun generateFlatColor(hexEncodedColor: Int): Material {
            val material = Material()
            // Each channel is isolated with a mask, shifted down to the low byte and divided by
            // 255f, giving 0f..1f. Worked example for 0xc71585: red is 0xc7 = 199, so 199/255 ≈
            // 0.780; green is 0x15 = 21, so ≈ 0.082; blue is 0x85 = 133, so ≈ 0.522; alpha is 1f.
            material.baseColor =
                Color4(
                    ((hexEncodedColor and 0x00FF0000) shr 16) / 255f, // R
                    ((hexEncodedColor and 0x0000FF00) shr 8) / 255f, // G
                    (hexEncodedColor and 0x000000FF) / 255f, // B
                    1f, // A
                )
            // A new Material is returned on every call. Sharing happens only because the lazy
            // properties below call this once each and cache the result.
            return material
        }

        // Red variations
        val MEDIUMVIOLETRED by lazy { generateFlatColor(0xc71585) }
        /**
         * Kotlin's default lazy is synchronized: the first read runs generateFlatColor and stores
         * the result, and every later read returns that same Material. Because baseColor is
         * assignable, code that changes the object returned by one of these properties changes it
         * for every other reader of that property too.
         */
        val DEEPPINK by lazy { generateFlatColor(0xff1493) }
        val PALEVIOLETRED by lazy { generateFlatColor(0xdb7093) }
        val HOTPINK by lazy { generateFlatColor(0xff69b4) }
        val LIGHTPINK by lazy { generateFlatColor(0xffb6c1) }
        val PINK by lazy { generateFlatColor(0xffc0cb) }
        val DARKRED by lazy { generateFlatColor(0x8b0000) }
        val RED by lazy { generateFlatColor(0xff0000) }
        val FIREBRICK by lazy { generateFlatColor(0xb22222) }
        val CRIMSON by lazy { generateFlatColor(0xdc143c) }
        val INDIANRED by lazy { generateFlatColor(0xcd5c5c) }
        val LIGHTCORAL by lazy { generateFlatColor(0xf08080) }
        val SALMON by lazy { generateFlatColor(0xfa8072) }
        val DARKSALMON by lazy { generateFlatColor(0xe9967a) }
        val LIGHTSALMON by lazy { generateFlatColor(0xffa07a) }

        // Orange variations
        val ORANGERED by lazy { generateFlatColor(0xff4500) }
        val TOMATO by lazy { generateFlatColor(0xff6347) }
        val DARKORANGE by lazy { generateFlatColor(0xff8c00) }
        val CORAL by lazy { generateFlatColor(0xff7f50) }
        val ORANGE by lazy { generateFlatColor(0xffa500) }

        // Yellow variations
        val DARKKHAKI by lazy { generateFlatColor(0xbdb76b) }
        val GOLD by lazy { generateFlatColor(0xffd700) }
        val KHAKI by lazy { generateFlatColor(0xf0e68c) }
        val PEACHPUFF by lazy { generateFlatColor(0xffdab9) }
        val YELLOW by lazy { generateFlatColor(0xffff00) }
        val PALEGOLDENROD by lazy { generateFlatColor(0xeee8aa) }
        val MOCCASIN by lazy { generateFlatColor(0xffe4b5) }
        val PAPAYAWHIP by lazy { generateFlatColor(0xffefd5) }
        val LIGHTGOLDENRODYELLOW by lazy { generateFlatColor(0xfafad2) }
        val LEMONCHIFFON by lazy { generateFlatColor(0xfffacd) }
        val LIGHTYELLOW by lazy { generateFlatColor(0xffffe0) }

        // Brown variations
        val MAROON by lazy { generateFlatColor(0x800000) }
        val BROWN by lazy { generateFlatColor(0xa52a2a) }
        val SADDLEBROWN by lazy { generateFlatColor(0x8b4513) }
        val SIENNA by lazy { generateFlatColor(0xa0522d) }
        val CHOCOLATE by lazy { generateFlatColor(0xd2691e) }
        val DARKGOLDENROD by lazy { generateFlatColor(0xb8860b) }
        val PERU by lazy { generateFlatColor(0xcd853f) }
        val ROSYBROWN by lazy { generateFlatColor(0xbc8f8f) }
        val GOLDENROD by lazy { generateFlatColor(0xdaa520) }
        val SANDYBROWN by lazy { generateFlatColor(0xf4a460) }
        val TAN by lazy { generateFlatColor(0xd2b48c) }
        val BURLYWOOD by lazy { generateFlatColor(0xdeb887) }
        val WHEAT by lazy { generateFlatColor(0xf5deb3) }
        val NAVAJOWHITE by lazy { generateFlatColor(0xffdead) }
        val BISQUE by lazy { generateFlatColor(0xffe4c4) }
        val BLANCHEDALMOND by lazy { generateFlatColor(0xffebcd) }
        val CORNSILK by lazy { generateFlatColor(0xfff8dc) }

        // Purple variations
        val INDIGO by lazy { generateFlatColor(0x4b0082) }
        val PURPLE by lazy { generateFlatColor(0x800080) }
        val DARKMAGENTA by lazy { generateFlatColor(0x8b008b) }
        val DARKVIOLET by lazy { generateFlatColor(0x9400d3) }
        val DARKSLATEBLUE by lazy { generateFlatColor(0x483d8b) }
        val BLUEVIOLET by lazy { generateFlatColor(0x8a2be2) }
        val DARKORCHID by lazy { generateFlatColor(0x9932cc) }
        val FUCHSIA by lazy { generateFlatColor(0xff00ff) }
        /**
         * This has the same hex value as FUCHSIA, but it is a separate lazy delegate. The two
         * therefore hold distinct Material objects of equal colour: they are not identical
         * references, and changing one leaves the other untouched.
         */
        val MAGENTA by lazy { generateFlatColor(0xff00ff) }
        val SLATEBLUE by lazy { generateFlatColor(0x6a5acd) }
        val MEDIUMSLATEBLUE by lazy { generateFlatColor(0x7b68ee) }
        val MEDIUMORCHID by lazy { generateFlatColor(0xba55d3) }
        val MEDIUMPURPLE by lazy { generateFlatColor(0x9370db) }
        val ORCHID by lazy { generateFlatColor(0xda70d6) }
        val VIOLET by lazy { generateFlatColor(0xee82ee) }
        val PLUM by lazy { generateFlatColor(0xdda0dd) }
        val THISTLE by lazy { generateFlatColor(0xd8bfd8) }
        val LAVENDER by lazy { generateFlatColor(0xe6e6fa) }

        // Blue variations
        val MIDNIGHTBLUE by lazy { generateFlatColor(0x191970) }
        val NAVY by lazy { generateFlatColor(0x000080) }
        val DARKBLUE by lazy { generateFlatColor(0x00008b) }
        val MEDIUMBLUE by lazy { generateFlatColor(0x0000cd) }
        val BLUE by lazy { generateFlatColor(0x0000ff) }
        val ROYALBLUE by lazy { generateFlatColor(0x4169e1) }
        val STEELBLUE by lazy { generateFlatColor(0x4682b4) }
        val DODGERBLUE by lazy { generateFlatColor(0x1e90ff) }
        val DEEPSKYBLUE by lazy { generateFlatColor(0x00bfff) }
        val CORNFLOWERBLUE by lazy { generateFlatColor(0x6495ed) }
        val SKYBLUE by lazy { generateFlatColor(0x87ceeb) }
        val LIGHTSKYBLUE by lazy { generateFlatColor(0x87cefa) }
        val LIGHTSTEELBLUE by lazy { generateFlatColor(0xb0c4de) }
        val LIGHTBLUE by lazy { generateFlatColor(0xadd8e6) }
        val POWDERBLUE by lazy { generateFlatColor(0xb0e0e6) }

        // Cyan variations
        val DARKCYAN by lazy { generateFlatColor(0x008b8b) }
        val LIGHTSEAGREEN by lazy { generateFlatColor(0x20b2aa) }
        val CADETBLUE by lazy { generateFlatColor(0x5f9ea0) }
        val DARKTURQUOISE by lazy { generateFlatColor(0x00ced1) }
        val MEDIUMTURQUOISE by lazy { generateFlatColor(0x48d1cc) }
        val TURQUOISE by lazy { generateFlatColor(0x40e0d0) }
        val AQUA by lazy { generateFlatColor(0x00ffff) }
        /**
         * As with MAGENTA and FUCHSIA, this repeats AQUA's value in its own delegate, so CYAN and
         * AQUA are two different Material instances.
         */
        val CYAN by lazy { generateFlatColor(0x00ffff) }
        val AQUAMARINE by lazy { generateFlatColor(0x7fffd4) }
        val PALETURQUOISE by lazy { generateFlatColor(0xafeeee) }
        val LIGHTCYAN by lazy { generateFlatColor(0xe0ffff) }

        // Green variations
        val DARKGREEN by lazy { generateFlatColor(0x006400) }
        val GREEN by lazy { generateFlatColor(0x008000) }
        val DARKOLIVEGREEN by lazy { generateFlatColor(0x556b2f) }
        val FORESTGREEN by lazy { generateFlatColor(0x228b22) }
        val SEAGREEN by lazy { generateFlatColor(0x2e8b57) }
        val OLIVE by lazy { generateFlatColor(0x808000) }
        val OLIVEDRAB by lazy { generateFlatColor(0x6b8e23) }
        val MEDIUMSEAGREEN by lazy { generateFlatColor(0x3cb371) }
        val LIMEGREEN by lazy { generateFlatColor(0x32cd32) }
        val LIME by lazy { generateFlatColor(0x00ff00) }
        val SPRINGGREEN by lazy { generateFlatColor(0x00ff7f) }
        val MEDIUMSPRINGGREEN by lazy { generateFlatColor(0x00fa9a) }
        val DARKSEAGREEN by lazy { generateFlatColor(0x8fbc8f) }
        val MEDIUMAQUAMARINE by lazy { generateFlatColor(0x66cdaa) }
        val YELLOWGREEN by lazy { generateFlatColor(0x9acd32) }
        val LAWNGREEN by lazy { generateFlatColor(0x7cfc00) }
        val CHARTREUSE by lazy { generateFlatColor(0x7fff00) }
        val LIGHTGREEN by lazy { generateFlatColor(0x90ee90) }
        val GREENYELLOW by lazy { generateFlatColor(0xadff2f) }
        val PALEGREEN by lazy { generateFlatColor(0x98fb98) }

        // White variations
        val MISTYROSE by lazy { generateFlatColor(0xffe4e1) }
        val ANTIQUEWHITE by lazy { generateFlatColor(0xfaebd7) }
        val LINEN by lazy { generateFlatColor(0xfaf0e6) }
        val BEIGE by lazy { generateFlatColor(0xf5f5dc) }
        val WHITESMOKE by lazy { generateFlatColor(0xf5f5f5) }
        val LAVENDERBLUSH by lazy { generateFlatColor(0xfff0f5) }
        val OLDLACE by lazy { generateFlatColor(0xfdf5e6) }
        val ALICEBLUE by lazy { generateFlatColor(0xf0f8ff) }
        val SEASHELL by lazy { generateFlatColor(0xfff5ee) }
        val GHOSTWHITE by lazy { generateFlatColor(0xf8f8ff) }
        val HONEYDEW by lazy { generateFlatColor(0xf0fff0) }
        val FLORALWHITE by lazy { generateFlatColor(0xfffaf0) }
        val AZURE by lazy { generateFlatColor(0xf0ffff) }
        val MINTCREAM by lazy { generateFlatColor(0xf5fffa) }
        val SNOW by lazy { generateFlatColor(0xfffafa) }
        val IVORY by lazy { generateFlatColor(0xfffff0) }
        /**
         * Every channel here is 0xff = 255, so 255/255 gives exactly 1f for red, green and blue.
         * Together with the fixed alpha, that yields a base colour of (1, 1, 1, 1).
         */
        val WHITE by lazy { generateFlatColor(0xffffff) }

        // Gray variations
        val BLACK by lazy { generateFlatColor(0x000000) }
        val DARKSLATEGRAY by lazy { generateFlatColor(0x2f4f4f) }
        val DIMGRAY by lazy { generateFlatColor(0x696969) }
        val SLATEGRAY by lazy { generateFlatColor(0x708090) }
        /**
         * 0x80 = 128 on each channel becomes 128/255 ≈ 0.502, not exactly 0.5. Code comparing
         * these floats against hand-written halves should allow for that difference.
         */
        val GRAY by lazy { generateFlatColor(0x808080) }
        val LIGHTSLATEGRAY by lazy { generateFlatColor(0x778899) }
        val DARKGRAY by lazy { generateFlatColor(0xa9a9a9) }
        val SILVER by lazy { generateFlatColor(0xc0c0c0) }
        val LIGHTGRAY by lazy { generateFlatColor(0xd3d3d3) }
        /**
         * 0xdc = 220 on each channel gives ≈ 0.863. As with every entry built through
         * generateFlatColor, alpha is fixed at 1f, so no palette colour is translucent unless a
         * caller later replaces baseColor on the shared instance.
         */
        val GAINSBORO by lazy { generateFlatColor(0xdcdcdc) }
    }
}
