/*
 * Holds the app's fixed colors as ARGB values, used by the light scheme in Theme.kt and directly
 * by screens such as PrivacyPolicyScreen.
 */
package me.brirenor.app.ui.theme

import androidx.compose.ui.graphics.Color

val ScreenCanvas = Color(0xFFFFF9F0)
val Cream = Color(0xFFFDF6E3)

// Sky gradient: top -> mid -> bottom.
val HeaderSkyTop = Color(0xFFB8CAD4)
val HeaderSkyMid = Color(0xFFE5D9CF)
val HeaderSkyBottom = Color(0xFFFFF2E8)

val AiInsightTint = Color(0xFFFFF3D6)

// Brand palette
val WarmYellow = Color(0xFFFFD93D)
val WarmOrange = Color(0xFFFF8C42)
val SoftGreen = Color(0xFF6BCB77)
val SoftBlue = Color(0xFF4D96FF)
val SoftPink = Color(0xFFFF6B9D)
val SoftPurple = Color(0xFFC084FC)
val SoftRed = Color(0xFFFF6B6B)
val Coffee = Color(0xFF5D4037)
val LightBrown = Color(0xFF8D6E63)
val White = Color(0xFFFFFFFF)
val Black = Color(0xFF000000)
/**
 * This is the only constant whose alpha byte is below full, so content behind it shows through.
 */
val Overlay = Color(0x66000000)
