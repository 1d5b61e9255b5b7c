/*
 * Declares an empty class with an empty nested Command class; neither holds state.
 */
package com.jetbrains.toolbox.datamodel

class AdditionalInstallStep {
    class Command
}
