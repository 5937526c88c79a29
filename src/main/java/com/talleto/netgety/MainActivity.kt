/*
 * Connects the Flutter UI to the native SpeedService and to usage-access helpers over two platform
 * channels. Requests on the method channel either start or stop the service, send one setting to
 * it as an Intent extra, or are answered directly through UsageAccessHelper and AppsUsage. The
 * event channel only stores its sink and a listening flag in the companion object, where code
 * without an activity instance can read them. configureFlutterEngine must run first, because it
 * creates the helpers before the handler can reach them.
 */
package com.talleto.netgety

import android.content.Intent
import app.usage.AppsUsage
import app.usage.IconDetectionType
import app.usage.UsageAccessHelper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : FlutterActivity() {
    /**
     * Assigned in configureFlutterEngine just before the method channel handler is registered, so
     * every call that reaches handleMethodCall finds it set.
     */
    private lateinit var tools: UsageAccessHelper
    private lateinit var appsUsage: AppsUsage

    // 定义常量
    private val methodChannelName = "com.talleto.netgety/service"
    /**
     * Both channel names must match the strings used on the Dart side exactly, or calls and
     * listens never arrive here.
     */
    private val streamChannelName = "com.talleto.netgety/speedStream"

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Created before the channels are registered; moving these lines after the registration
        // would let an early call hit an uninitialized lateinit property.
        tools = UsageAccessHelper(this)
        appsUsage = AppsUsage(this)
        // 配置方法调用通道
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, methodChannelName)
            // 设置方法调用处理器
            .setMethodCallHandler { call, result -> handleMethodCall(call, result) }
        // 配置事件通道（用于流式数据）
        EventChannel(flutterEngine.dartExecutor.binaryMessenger, streamChannelName)
            // 设置事件流处理器
            .setStreamHandler(object : EventChannel.StreamHandler {
                // 当开始监听时调用
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    // The sink is kept in the companion object so it can be written to from
                    // outside this activity, and listening also counts as the activity being
                    // active.
                    eventSink = events
                    resumed = true
                }

                // 当停止监听时调用
                override fun onCancel(arguments: Any?) {
                    // Clearing the sink stops further sends to a cancelled stream; resumed is
                    // shared with onResume and onPause, so whichever of them runs last decides its
                    // value.
                    eventSink = null
                    resumed = false
                }
            })
    }

    /**
     * 方法调用处理器
     * 根据不同的调用方法执行相应的操作
     *
     * @param call Flutter 方法调用
     * @param result 方法调用结果回调
     */
    private fun handleMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startService" -> {
                // The running check avoids a second start request, and Dart receives success
                // whether or not a start was needed.
                if (!SpeedService.isRunning()) {
                    startService(Intent(this, SpeedService::class.java))
                }
                result.success(null)
            }

            "stopService" -> {
                if (SpeedService.isRunning()) {
                    stopService(Intent(this, SpeedService::class.java))
                }
                result.success(null)
            }

            "isServiceRunning" -> result.success(SpeedService.isRunning())

            "updateShowDownloadAndUpload" -> {
                // A missing or null "value" argument falls back to true.
                val show = call.argument<Boolean>("value") ?: true
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("showDownloadAndUpload", show)
                // startService delivers the Intent to the service as a new start command, starting
                // it first if it is not already running, so every settings update below also
                // starts the service.
                startService(intent)
                result.success(null)
            }

            "updateShowMobileAndWifi" -> {
                val show = call.argument<Boolean>("value") ?: true
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("showMobileAndWifi", show)
                startService(intent)
                result.success(null)
            }

            "updateNotificationIconColor" -> {
                // Dart integers may arrive as Int or Long, so Number.toLong accepts both; toInt
                // keeps the low 32 bits, which turns the default 0xFFFFFFFF (4294967295) into -1
                // with the same bit pattern.
                val color = call.argument<Number>("notificationIconColor")?.toLong() ?: 0xFFFFFFFF
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("notificationIconColor", color.toInt())
                startService(intent)
                result.success(null)
            }

            "updateNotificationPriority" -> {
                // With no argument, priority 2 is sent.
                val priority = call.argument<Int>("notificationPriority") ?: 2
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("notificationPriority", priority)
                startService(intent)
                result.success(null)
            }

            "updateIconDetectionType" -> {
                // The detection type travels as an enum ordinal, with the ordinal of
                // INTERNET_SPEED as the default when the argument is absent.
                val type = call.argument<Int>("iconDetectionType") ?: IconDetectionType.INTERNET_SPEED.ordinal
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("iconDetectionType", type)
                startService(intent)
                result.success(null)
            }

            "updateUsageLimit" -> {
                // The standard Flutter codec sends small integers as Int and larger ones as Long;
                // null or any other type, such as a Double, becomes 0.
                val usageLimit = when (val value = call.argument<Any>("usageLimit")) {
                    is Int -> value.toLong()
                    is Long -> value
                    else -> 0L
                }
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("usageLimit", usageLimit)
                startService(intent)
                result.success(null)
            }

            "updateOfflineIconDetectionType" -> {
                val type = call.argument<Int>("offlineIconDetectionType") ?: IconDetectionType.INTERNET_SPEED.ordinal
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("offlineIconDetectionType", type)
                startService(intent)
                result.success(null)
            }

            "updateDecimalPrecision" -> {
                val precision = call.argument<Int>("decimalPrecision") ?: 2
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("decimalPrecision", precision)
                startService(intent)
                result.success(null)
            }

            "updateNotifyWhenLimit" -> {
                val notifyWhenLimit = call.argument<Boolean>("notifyWhenLimit") ?: true
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("notifyWhenLimit", notifyWhenLimit)
                startService(intent)
                result.success(null)
            }

            "checkUsageAccessPermission" -> result.success(tools.hasUsageAccess())
            "resetDataUsage" -> {
                // The reset travels as the Intent action rather than as an extra, so the service
                // can tell it apart from settings updates.
                val intent = Intent(this, SpeedService::class.java).apply {
                    action = "resetDataUsage"
                }
                startService(intent)
                result.success(null)
            }

            "updateTemplate" -> {
                // A missing templateName stays null and is put into the Intent as a null String
                // extra.
                val templateName = call.argument<String>("templateName")
                val intent = Intent(this, SpeedService::class.java)
                intent.putExtra("templateName", templateName)
                startService(intent)
                result.success(null)
            }

            "openUsageAccessSettings" -> {
                tools.openUsageAccessSettings()
                result.success(null)
            }

            "getAppsDataUsage" -> {
                // Without startTime the query starts from 0 in epoch milliseconds; isForUploading
                // defaults to false.
                val startTime = call.argument<Number>("startTime")?.toLong() ?: 0L
                val isForUploading = call.argument<Boolean>("isForUploading") ?: false

                // The query runs on the IO dispatcher because it may be slow; the coroutine is
                // launched in GlobalScope, so it is not cancelled when this activity finishes.
                GlobalScope.launch(Dispatchers.IO) {
                    try {
                        val appsData = appsUsage.getAppsDataUsage(startTime, isForUploading)
                        // Each result becomes a map of codec-supported values, and these keys are
                        // the names the Dart side reads.
                        val formatedData = appsData.map {
                            mapOf(
                                "packageName" to it.packageName,
                                "appName" to it.appName,
                                "appIcon" to it.appIcon,
                                "received" to it.rxBytes,
                                "sent" to it.txBytes,
                                "isSystemApp" to it.isSystemApp,
                                "category" to it.category
                            )
                        }

                        // 在主线程返回结果
                        withContext(Dispatchers.Main) {
                            result.success(formatedData)
                        }
                    } catch (e: Exception) {
                        // Any exception is reported on the main thread with the fixed code "ERROR"
                        // and no details, so the original message does not reach Dart.
                        withContext(Dispatchers.Main) {
                            result.error(
                                "ERROR", "Failed to get app data usage", null
                            )
                        }
                    }
                }
            }

            "openApp" -> {
                val packageName = call.argument<String>("packageName")
                // A missing packageName is passed to the helper as null, and success is returned
                // without checking whether the launch happened.
                tools.launchApp(packageName)
                result.success(null)
            }

            "openAppSettings" -> {
                val packageName = call.argument<String>("packageName")
                tools.openAppDetails(packageName)
                result.success(null)
            }

            "canOpenApp" -> {
                val packageName = call.argument<String>("packageName")
                // Replies with the Boolean from hasLaunchIntent, letting Dart decide whether to
                // offer an open action.
                result.success(tools.hasLaunchIntent(packageName))
            }

            else -> {
                // An unknown method name makes Dart throw MissingPluginException.
                result.notImplemented()
            }
        }
    }

    // 当 Activity 恢复时调用
    override fun onResume() {
        super.onResume()
        // Set together with the flag that onListen writes, so returning to the foreground marks
        // the activity active even with no new listen.
        resumed = true
    }

    // 当 Activity 暂停时调用
    override fun onPause() {
        super.onPause()
        resumed = false
    }

    /**
     * Shared static state: any holder of these fields sees the latest sink and flag written by
     * this activity or its stream handler.
     */
    companion object {
        // 事件接收器，用于发送网速数据
        var eventSink: EventChannel.EventSink? = null

        // 标记 Activity 是否处于活动状态
        var resumed: Boolean = false
    }
}
