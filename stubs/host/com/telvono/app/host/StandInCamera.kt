/*
 * Stand-in for the device camera under Robolectric, which has none: a CameraX camera factory with
 * one back camera that is open at once and hands each ImageAnalysis bound to it the luma frame set
 * in [frame], as a camera would. CameraX itself (binding, use cases, lifecycles) is the real one.
 */
package com.telvono.app.host

import android.graphics.ImageFormat
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.Size
import androidx.camera.camera2.Camera2Config
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.CameraXConfig
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.ZoomState
import androidx.camera.core.concurrent.CameraCoordinator
import androidx.camera.core.impl.CameraControlInternal
import androidx.camera.core.impl.CameraDeviceSurfaceManager
import androidx.camera.core.impl.CameraFactory
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.impl.CameraInternal
import androidx.camera.core.impl.ConstantObservable
import androidx.camera.core.impl.EncoderProfilesProvider
import androidx.camera.core.impl.LiveDataObservable
import androidx.camera.core.impl.Quirks
import androidx.camera.core.impl.StreamSpec
import androidx.camera.core.impl.SurfaceConfig
import androidx.camera.core.impl.SurfaceStreamSpecQueryResult
import androidx.camera.core.impl.Timebase
import androidx.camera.core.impl.UseCaseConfig
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.MutableLiveData
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.Executor

object StandInCamera {
    /** One grey-scale frame: width x height luma bytes, row after row. */
    class Frame(val width: Int, val height: Int, val luma: ByteArray)

    @Volatile
    var frame: Frame? = null

    private val size = Size(640, 480)

    /** Makes CameraX use this camera; call before the app first asks for the camera provider. */
    fun install() {
        runCatching { ProcessCameraProvider.configureInstance(config) }
    }

    private val config: CameraXConfig by lazy {
        CameraXConfig.Builder.fromConfig(Camera2Config.defaultConfig())
            .setCameraFactoryProvider { _, _, _, _, _, _ -> factory }
            .setDeviceSurfaceManagerProvider { _, _, _ -> surfaces }
            .build()
    }

    /**
     * A real CameraX camera moves through states such as OPENING and CLOSING, but this camera
     * always reports OPEN, and any method not listed falls back to plain defaults.
     */
    private val info: CameraInfoInternal = standIn(CameraInfoInternal::class.java) { name, _ ->
        when (name) {
            "getCameraId" -> "0"
            "getLensFacing" -> CameraSelector.LENS_FACING_BACK
            "getCameraState" -> MutableLiveData(CameraState.create(CameraState.Type.OPEN))
            "getTorchState" -> MutableLiveData(0)
            "getZoomState" -> MutableLiveData<ZoomState>()
            "getImplementationType" -> "stand-in"
            "getCameraQuirks" -> Quirks(emptyList())
            "getEncoderProfilesProvider" -> EncoderProfilesProvider.EMPTY
            "getTimebase" -> Timebase.UPTIME
            "getSupportedResolutions" -> listOf(size)
            "getSupportedDynamicRanges" -> setOf(DynamicRange.SDR)
            "getSupportedOutputFormats" -> setOf(ImageFormat.PRIVATE, ImageFormat.YUV_420_888, ImageFormat.JPEG)
            "getSensorRect" -> Rect(0, 0, size.width, size.height)
            "getIntrinsicZoomRatio" -> 1f
            else -> Default
        }
    }

    /**
     * A real camera streams frames to a bound ImageAnalysis for as long as it stays bound. Here
     * each attachUseCases call hands over at most one frame, the one in frame at that moment, and
     * none while frame is null. The camera control is CameraX's empty instance, so zoom, torch and
     * focus requests do nothing.
     */
    private val camera: CameraInternal = standIn(CameraInternal::class.java) { name, args ->
        when (name) {
            "getCameraInfoInternal" -> info
            "getCameraControlInternal" -> CameraControlInternal.DEFAULT_EMPTY_INSTANCE
            "getCameraState" -> LiveDataObservable<CameraInternal.State>().apply { postValue(CameraInternal.State.OPEN) }
            "release" -> Futures.immediateFuture<Void>(null)
            "attachUseCases" -> {
                @Suppress("UNCHECKED_CAST")
                (args[0] as Collection<UseCase>).filterIsInstance<ImageAnalysis>().forEach(::feed)
                Unit
            }
            else -> Default
        }
    }

    private val factory: CameraFactory = standIn(CameraFactory::class.java) { name, _ ->
        when (name) {
            "getCamera" -> camera
            "getAvailableCameraIds" -> setOf("0")
            "getCameraCoordinator" -> standIn(CameraCoordinator::class.java) { _, _ -> Default }
            "getCameraPresenceSource" -> ConstantObservable.withValue(emptyList<Any>())
            else -> Default
        }
    }

    /**
     * Every use case gets a 640x480 stream spec whatever size it asks for, while a device's
     * surface manager picks from what the hardware supports.
     */
    private val surfaces: CameraDeviceSurfaceManager = standIn(CameraDeviceSurfaceManager::class.java) { name, args ->
        when (name) {
            "transformSurfaceConfig" -> SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, SurfaceConfig.ConfigSize.PREVIEW)
            "getSuggestedStreamSpecs" -> SurfaceStreamSpecQueryResult(
                (args[3] as Map<*, *>).keys.associate { (it as UseCaseConfig<*>) to StreamSpec.builder(size).build() },
                emptyMap(),
                30
            )
            else -> Default
        }
    }

    /** Hands the current frame to the analyzer the app set, on the executor it gave. */
    private fun feed(analysis: ImageAnalysis) {
        val current = frame ?: return
        Handler(Looper.getMainLooper()).post {
            val analyzer = field(analysis, "mSubscribedAnalyzer") as ImageAnalysis.Analyzer? ?: return@post
            val executor = field(analysis, "mSubscribedAnalyzerExecutor") as Executor
            executor.execute { analyzer.analyze(image(current)) }
        }
    }

    private fun field(target: Any, name: String): Any? =
        ImageAnalysis::class.java.getDeclaredField(name).apply { isAccessible = true }.get(target)

    private fun image(frame: Frame): ImageProxy {
        val plane = standIn(ImageProxy.PlaneProxy::class.java) { name, _ ->
            when (name) {
                "getRowStride" -> frame.width
                "getPixelStride" -> 1
                "getBuffer" -> ByteBuffer.wrap(frame.luma)
                else -> Default
            }
        }
        return standIn(ImageProxy::class.java) { name, _ ->
            when (name) {
                "getWidth" -> frame.width
                "getHeight" -> frame.height
                "getFormat" -> ImageFormat.YUV_420_888
                "getPlanes" -> arrayOf(plane)
                "getCropRect" -> Rect(0, 0, frame.width, frame.height)
                "getImageInfo" -> standIn(ImageInfo::class.java) { _, _ -> Default }
                else -> Default
            }
        }
    }

    private object Default

    /** An object of [type] that gives [answer]'s values and plain defaults for everything else. */
    private fun <T> standIn(type: Class<T>, answer: (String, Array<out Any?>) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type), InvocationHandler { proxy, method, args ->
            val given = args ?: emptyArray()
            when (method.name) {
                "equals" -> return@InvocationHandler proxy === given[0]
                "hashCode" -> return@InvocationHandler System.identityHashCode(proxy)
                "toString" -> return@InvocationHandler "StandInCamera.${type.simpleName}"
            }
            val value = answer(method.name, given)
            when {
                value !== Default -> value
                method.isDefault -> InvocationHandler.invokeDefault(proxy, method, *given)
                else -> when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    List::class.java -> emptyList<Any>()
                    Set::class.java -> emptySet<Any>()
                    Map::class.java -> emptyMap<Any, Any>()
                    else -> null
                }
            }
        }))
}
