/*
 * Exposes static wrappers that build an Android radial gradient, read a ClassValue entry and
 * create an empty CompletableFuture.
 */
package okio

import android.graphics.RadialGradient
import android.graphics.Shader
import java.util.concurrent.CompletableFuture

object NioSystemFileSystemExternalSyntheticApiModelOutline0 {
  @JvmStatic
  public fun newRadialGradient(startX: Float, startY: Float, startRadius: Float, endX: Float, endY: Float, endRadius: Float, colors: LongArray, stops: FloatArray, tileMode: Shader.TileMode): RadialGradient = RadialGradient(startX, startY, startRadius, endX, endY, endRadius, colors, stops, tileMode)
  /**
   * The index call is ClassValue.get, which computes and caches the value on the first lookup for
   * each class.
   */
  @JvmStatic
  public fun getCachedInstance(cache: ClassValue<*>, clazz: Class<*>): Any? = cache[clazz]
  @JvmStatic
  public fun newCompletableFuture(): CompletableFuture<Any> = CompletableFuture()

}
