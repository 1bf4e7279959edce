package com.zenberex.app.data.backup

import java.io.IOException

/** Drive refused the access token (HTTP 401): authorize again. */
class DriveAuthException(message: String) : IOException(message)
