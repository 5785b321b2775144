/*
 * Sets app-wide defaults for SmartRefreshLayout and reads the SHA-1 fingerprint of the signing
 * certificate. onModelCreate installs global creators, so layouts that have no header or footer of
 * their own get a MaterialHeader tinted white and colorPrimary and a ClassicsFooter with an icon
 * size of 20. The fingerprint path loads the package signatures and parses the first one as an
 * X.509 certificate. It then hashes the encoded form and formats the digest through
 * byte2HexFormatted before stripping the colons.
 */
package com.selravel.facemaker.model

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import com.selraren.mobile.jmvclibrary.app.BaseModel
import com.selraren.mobile.jmvclibrary.utils.kt.logInfo
import com.selravel.facemaker.R
import com.scwang.smartrefresh.header.MaterialHeader
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.footer.ClassicsFooter
import java.io.ByteArrayInputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateEncodingException
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class ThirdPartsModel : BaseModel() {
    override fun onModelCreate(application: Application) {
        super.onModelCreate(application)

        SmartRefreshLayout.setDefaultRefreshHeaderCreator { context, layout ->
            layout.setPrimaryColorsId(R.color.white, R.color.colorPrimary)
            MaterialHeader(context)
        }
        SmartRefreshLayout.setDefaultRefreshFooterCreator { context, _ ->
            ClassicsFooter(context).setDrawableSize(20f)
        }
    }

    @Deprecated(
        message = "测试"
    )
    /**
     * Logs the fingerprint, or "none" when it comes back null.
     */
    private fun initFakeSign() {
        val s = getCertificateSHA1Fingerprint()
        logInfo(TAG, s?: "none")
    }

    /**
     * Returns the SHA1 fingerprint of the app's signing certificate as uppercase hex without separators.
     */
    fun getCertificateSHA1Fingerprint(): String? {
        var se: String? = null

        val pm = context.packageManager
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }

        // Only the first signature is used, so an app with several signers gets the fingerprint of
        // that one alone.
        val signatures = packageInfo!!.signatures
        val certStream = ByteArrayInputStream(signatures[0].toByteArray())

        var cf: CertificateFactory? = null
        try {
            cf = CertificateFactory.getInstance("X509")
        } catch (e: CertificateException) {
            e.printStackTrace()
        }


        var x509Cert: X509Certificate? = null
        try {
            x509Cert = cf!!.generateCertificate(certStream) as X509Certificate
        } catch (e: CertificateException) {
            e.printStackTrace()
        } finally {
            certStream.close()
        }

        // If hashing or encoding fails, se stays null and the method returns null.
        try {
            val md5 = MessageDigest.getInstance("SHA1")
            val publicKey = md5.digest(x509Cert!!.encoded)
            se = byte2HexFormatted(publicKey)
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: CertificateEncodingException) {
            e.printStackTrace()
        }

        return se?.replace(":", "")
    }

    private fun byte2HexFormatted(arr: ByteArray): String {
        val str = StringBuilder(arr.size * 2)
        for (i in arr.indices) {
            // A negative byte sign-extends, e.g. -100 becomes "ffffff9c", so only the last two
            // digits are kept; 10 becomes "a" and is padded to "0A".
            var h = Integer.toHexString(arr[i].toInt())
            val l = h.length
            if (l == 1) h = "0$h"
            if (l > 2) h = h.substring(l - 2, l)
            str.append(h.uppercase())
            // Colons go only between bytes, so the 20 bytes of SHA-1 give 59 characters before the
            // caller strips them.
            if (i < arr.size - 1) str.append(':')
        }
        return str.toString()
    }
}
