package vip.fastvpn.xray

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import java.io.File

class FastVpnProfileService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun inputFile(context: Context, jobId: String): File = TODO()
        fun outputFile(context: Context, jobId: String): File = TODO()
    }
}
