package com.velrerix.Framework;

public abstract class StateThread extends Thread
{


// -----------------------------------------------------------------------------
// State definitions
// -----------------------------------------------------------------------------

// Work has been handed to the thread, which has not yet taken it.
public final static byte STATE_PREPARED = 0;

// The thread has taken the work and is doing it.
public final static byte STATE_BUSY = 1;

// Someone has asked the thread to cancel the work it is doing.
public final static byte STATE_CANCEL_REQUESTED = 2;

// The thread has stopped the work on a cancel request.
public final static byte STATE_CANCELLED = 3;

// The work has ended well.
public final static byte STATE_DONE = 4;

// The work has failed.
public final static byte STATE_FAILED = 5;

// The thread has no work and waits for some.
public final static byte STATE_WAITING = 6;

// The internal state of this thread (internal - lock required).
byte state = STATE_WAITING;



// moves a waiting thread to the prepared state and wakes any waiters.
public synchronized boolean prepare() {

  // Only a thread in the waiting state moves here; any other state is left as is and false is
  // returned, so a second call before the first is consumed changes nothing.
  if (state == STATE_WAITING) {
    state = STATE_PREPARED;
    // Wakes a worker blocked in awaitState; without it a thread parked in wait() would never see
    // the new state.
    notifyAll();
    return true;
  }

  return false;
}



// -----------------------------------------------------------------------------
// asks a busy thread to cancel its work. fails if not busy.
// -----------------------------------------------------------------------------

public synchronized boolean requestCancel() {

  // The only path into a cancel request; changeState has no case that targets
  // STATE_CANCEL_REQUESTED.
  if (state == STATE_BUSY) {
    state = STATE_CANCEL_REQUESTED;
    return true;
  }

  return false;
}



// -----------------------------------------------------------------------------
// checks for a state-change.
// if the work is done, failed or cancelled, switch back to waiting and return the change.
// -----------------------------------------------------------------------------

public synchronized byte consumeState() {

  // -1 matches no state constant, so callers can tell "nothing to consume" from a real state.
  byte result = -1;

  // check for a change.
  // if found, set back to waiting, and return original state.
  if (state == STATE_FAILED || state == STATE_DONE || state == STATE_CANCELLED) {
    result = state;
    // Resetting to waiting makes the change reported once only, and lets prepare() start the next
    // cycle.
    state = STATE_WAITING;
  }

  return result;
}



public synchronized boolean isCancelRequested() {
  return (this.state == STATE_CANCEL_REQUESTED);
}



// -----------------------------------------------------------------------------
// Reports that the work has stopped on a cancel request
// -----------------------------------------------------------------------------

public synchronized boolean confirmCancel() {
  // Succeeds only after a cancel request; a busy thread must use changeState(STATE_DONE) instead,
  // and any other state returns false.
  return changeState(STATE_CANCELLED);
}



// -----------------------------------------------------------------------------
// Accessors
// -----------------------------------------------------------------------------

public synchronized boolean isBusy() {
  return (this.state == STATE_BUSY);
}



/**
 * Transitions allowed: busy or cancel requested to failed, busy to done, cancel requested to
 * cancelled, prepared to busy. Anything else is refused with false and the state is untouched.
 */
protected synchronized boolean changeState(byte newState) {

  // Allow a transition to "failed", if the thread is busy or asked to cancel.
  // or, allow a transition to "done" from "busy".
  // or, allow a transition to "cancelled" from "cancel requested".
  // or, allow transition to "busy", from "prepared"
  if ((newState == STATE_FAILED &&
       (this.state == STATE_BUSY || this.state == STATE_CANCEL_REQUESTED)) ||
      (newState == STATE_DONE && this.state == STATE_BUSY) ||
      (newState == STATE_CANCELLED && this.state == STATE_CANCEL_REQUESTED) ||
      (newState == STATE_BUSY && this.state == STATE_PREPARED)) {
    this.state = newState;
    return true;
  }

  return false;
}



// -----------------------------------------------------------------------------
// when there is no work, this waits until more work arrives.
// -----------------------------------------------------------------------------

protected synchronized void awaitState() throws Exception {

  // wait until notified, if the worker is waiting.
  if (state == STATE_WAITING) {
    // A single wait with no loop: a spurious or unrelated notify returns with the state possibly
    // still waiting, so callers must recheck.
    wait();
  }
}





/**
 * This is where the work is done.
 */
public abstract void run();


}
