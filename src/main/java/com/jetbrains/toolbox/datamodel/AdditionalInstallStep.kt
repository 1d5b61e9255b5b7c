package com.jetbrains.toolbox.datamodel

/** A step of a tool's installation beyond unpacking it, made of commands; the install handlers may change both. */
class AdditionalInstallStep {
    class Command
}
