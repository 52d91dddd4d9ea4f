/*
 * Kinds of task, used as the type of each PointTask.
 */
package me.brirenor.app.data.model

enum class TaskType {
    DAILY_CHECKIN,
    CONTINUE_CHECKIN,
    AI_ANALYSIS,
    SHARE,
    INVITE_FRIEND
}
