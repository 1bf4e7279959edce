package com.zenberex.app.data.backup

import java.io.IOException

/** Drive answered a request with HTTP [code] (404: the folder or file is gone). */
class DriveRequestException(val code: Int, message: String) : IOException(message)
