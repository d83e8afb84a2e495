package com.meta.spatial.uiset.input.foundation

/**
 * Represents the current state of the validation process.
 */
enum class FieldValidationState {
    Valid,
    Invalid,
    /**
     * Validating is a state of its own, separate from both results and from Unspecified.
     */
    Validating,
    Unspecified
}
