/*
 * Header weather state: temperature and city labels, condition emoji and label, and loading, error
 * and denied flags, all defaulting to false.
 */
package me.brirenor.app.data.weather

data class HeaderWeatherUi(
    val temperatureLabel: String,
    val cityLabel: String,
    /** WMO 天气对应的主 emoji。 */
    val conditionEmoji: String = "",
    /** 可选的第二个 emoji（如夜间 ✨）。 */
    val conditionSecondaryEmoji: String? = null,
    /** 当前天气描述。 */
    val conditionLabel: String = "",
    val isLoading: Boolean = false,
    val isError: Boolean = false,
    /** 未授予定位权限时为 true，头部改为展示已存主题。 */
    val isDenied: Boolean = false,
)
