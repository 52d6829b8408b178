package com.obravik.utils

import java.io.IOException

class ShellResult(val stdOut: String, val stdErr: String) {
    override fun toString() = "stdOut: $stdOut, stdErr: $stdErr"
}

/** Runs command as root through su; a phone without su gives the error in stdErr. */
fun execSu(command: String): ShellResult = try {
    val process = Runtime.getRuntime().exec(arrayOf("su", "-c", command))
    val stdOut = process.inputStream.bufferedReader().readText()
    val stdErr = process.errorStream.bufferedReader().readText()
    process.waitFor()
    ShellResult(stdOut.trim(), stdErr.trim())
} catch (e: IOException) {
    ShellResult("", e.message ?: "su failed")
}
