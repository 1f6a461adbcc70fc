/*
 * Test helpers that register fake Camera2 devices with Robolectric's CameraManager. They fill in
 * the characteristics that webrtc's camera code reads, so capturers under test enumerate and open
 * them like real devices.
 */
package live.hms.video.media.capturers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.util.Range
import android.util.Size
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Registers a camera with Robolectric's CameraManager, as the device would have it. */
fun addCamera(id: String, facing: Int, vararg sizes: Size) {
    val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
    // Only output sizes are given. The builder adds no frame durations, which one capturer test
    // patches in afterwards.
    val map = StreamConfigurationMapBuilder.newBuilder()
    sizes.forEach { map.addOutputSize(it) }
    // Every camera gets the same values: one 15 to 30 fps range, which a test may replace, and
    // empty autofocus and stabilization mode arrays.
    shadowOf(characteristics).apply {
        set(CameraCharacteristics.LENS_FACING, facing)
        set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
        set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 30)))
        set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build())
        set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf())
        set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, intArrayOf())
        set(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION, intArrayOf())
    }
    // Registered with the application context's CameraManager, the context the capturer tests
    // build their capturers on.
    val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
    shadowOf(cameraManager).addCamera(id, characteristics)
}

/** A back and a front camera, each with two sizes. */
fun addBackAndFrontCameras() {
    // Id 0 is the back camera and id 1 the front; tests expect camera 1 for FRONT and camera 0
    // after a switch.
    addCamera("0", CameraMetadata.LENS_FACING_BACK, Size(1280, 720), Size(640, 480))
    addCamera("1", CameraMetadata.LENS_FACING_FRONT, Size(1280, 720), Size(640, 480))
}
