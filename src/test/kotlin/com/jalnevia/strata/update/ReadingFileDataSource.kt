package com.jalnevia.strata.update

import java.io.FileDescriptor
import java.io.FileInputStream
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.annotation.ClassName

/**
 * Test host only: Android checks an APK's v2 signature over memory-mapped file ranges, which the
 * JVM under Robolectric refuses (java.nio.DirectByteBuffer is not Android's public class there).
 * This reads the same ranges into a heap buffer instead, so PackageManager can read an archive's
 * signers as a phone would.
 */
@Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
class ReadingFileDataSource {
    @RealObject
    private lateinit var real: Any

    @Implementation
    protected fun feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") digester: Any, offset: Long, size: Int) {
        val fields = reflector(Fields::class.java, real)
        val bytes = ByteBuffer.allocate(size)
        // A stream over the verifier's own descriptor: never closed here, the verifier closes it.
        val channel = FileInputStream(fields.fd).channel
        while (bytes.hasRemaining()) {
            if (channel.read(bytes, fields.position + offset + bytes.position()) < 0) break
        }
        bytes.flip()
        digester.javaClass.getMethod("consume", ByteBuffer::class.java).apply { isAccessible = true }.invoke(digester, bytes)
    }

    @ForType(className = "android.util.apk.MemoryMappedFileDataSource")
    interface Fields {
        @get:Accessor("mFd")
        val fd: FileDescriptor

        @get:Accessor("mFilePosition")
        val position: Long
    }
}
