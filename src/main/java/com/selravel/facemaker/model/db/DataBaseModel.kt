/*
 * Runs all database work on one background pool and posts results back through JApp's handler. On
 * model creation it queues a job that opens the helper and then notifies the registered listeners
 * on the UI thread. Each submitDBTask runs task.runOnDB on the worker and then task.runOnUI with
 * that result on the UI thread, so a UI callback never touches the database directly.
 */
package com.selravel.facemaker.model.db

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.app.JApp
import com.selravel.facemaker.app.util.SingleThreadPool

/**
 * 数据库帮助类的对外提供者，此处采用单线程池处理所有的数据库查询操作。
 */
class DataBaseModel : BaseModel() {

    private val threadPool = SingleThreadPool()

    @Volatile
    private var appSqliteOpenHelper: AppSqliteOpenHelper? = null

    /**
     * Becomes true only once the writable database has opened, so it reads false while onCreate or
     * onUpgrade is still running.
     */
    val isAppDBAlready: Boolean
        get() = appSqliteOpenHelper != null

    /**
     * Read only inside a UI-thread post; a listener registered after that post has run never
     * receives onSysDBInited.
     */
    private val listeners = ArrayList<OnAppDBChangeListener>()

    override fun onModelCreate(application: Application?) {
        super.onModelCreate(application)
        // Opening the writable database on the DB thread lets onCreate and onUpgrade run off the
        // UI thread, before any task submitted later.
        threadPool.execute(object : Runnable {
            override fun run() {
                openHelper()
                JApp.getHandler().post {
                    for (listener in listeners) {
                        listener.onSysDBInited()
                    }
                }
            }
        })
    }

    /**
     * Runs on the DB thread only; the helper is published once the database has opened.
     */
    private fun openHelper(): AppSqliteOpenHelper {
        return appSqliteOpenHelper ?: AppSqliteOpenHelper(context).apply {
            writableDatabase
            appSqliteOpenHelper = this
        }
    }

    /**
     * 提交一个database的数据库查询操作，需要注意，参数中执行的操作执行在IO线程中，而回调操作执行在UI线程中。
     */
    fun <T> submitDBTask(task: DBTask<T>) {
        threadPool.execute(object : Runnable{
            override fun run() {
                // openHelper returns the already published helper here, or opens it if this task
                // runs first.
                val db = openHelper().getWritableDatabase()
                val data = task.runOnDB(db)
                JApp.getHandler().post(object : Runnable{
                    override fun run() {
                        task.runOnUI(data)
                    }
                })
            }
        })
    }

    fun registerOnAppDBChangeListener(listener: OnAppDBChangeListener) {
        listeners.add(listener)
    }

    fun unregisterOnAppDBChangeListener(listener: OnAppDBChangeListener) {
        listeners.remove(listener)
    }

    interface DBTask<T> {
        fun runOnDB(database: SQLiteDatabase): T?
        fun runOnUI(data: T?)
    }

    interface OnAppDBChangeListener {
        fun onSysDBInited()
    }
}
