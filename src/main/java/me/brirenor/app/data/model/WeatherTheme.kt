/*
 * Weather and season themes, each pairing a key with an emoji and a fixed temperature label;
 * CUSTOM shares SUNNY's 26°C.
 */
package me.brirenor.app.data.model

enum class WeatherTheme(val key: String, val emoji: String, val temp: String) {
    SUNNY("sunny", "☀️", "26°C"),
    CLOUDY("cloudy", "☁️", "20°C"),
    RAINY("rainy", "🌧️", "16°C"),
    NIGHT("night", "🌙", "18°C"),
    SPRING("spring", "🌸", "22°C"),
    SUMMER("summer", "🌈", "32°C"),
    AUTUMN("autumn", "🍂", "18°C"),
    WINTER("winter", "❄️", "-2°C"),
    CUSTOM("custom", "🖼️", "26°C")
}
