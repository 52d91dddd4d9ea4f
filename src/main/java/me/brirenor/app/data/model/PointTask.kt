/*
 * Immutable record of one points-earning task: its reward, kind, and progress toward a target
 * count.
 */
package me.brirenor.app.data.model

data class PointTask(
    val id: String,
    val title: String,
    val description: String,
    val points: Int,
    val type: TaskType,
    val isCompleted: Boolean = false,
    val progress: Int = 0,
    val target: Int = 1,
    val trailingPlainText: String? = null
)
