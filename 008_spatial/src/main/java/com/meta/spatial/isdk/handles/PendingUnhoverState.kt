package com.meta.spatial.isdk.handles

/** Tracks the intermediate states of a pending, delayed unhover operation. */
enum class PendingUnhoverState {
  /** No unhover is pending. In default state */
  None,

  /** An unhover has been scheduled and is waiting before it can be processed. */
  Waiting,

  /** An unhover has been flagged for processing. */
  ReadyToProcess,
}
