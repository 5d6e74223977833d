/*
 * Casts its argument to String, passes it to the view model's setNotice and returns Unit.
 */
package com.talrovo.fueltracker.modules.home

/**
 * 把收到的文本作为提示显示的回调；两种 [classId] 行为相同。
 */
internal class AppRootNoticeCallback(
    private val model: AppViewModel,
    private val classId: Int = 1,
) : (Any?) -> Any? {
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            else -> model.setNotice(arg as String)
        }
        return Unit
    }
}
