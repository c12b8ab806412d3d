/*
 * Three-level state that SemScheme.colorFor maps to a color.
 */
package com.elnotro.copilot.model

enum class Semaphore { GREEN, YELLOW, RED }
