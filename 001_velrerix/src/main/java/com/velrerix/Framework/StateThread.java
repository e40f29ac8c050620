package com.velrerix.Framework;

public abstract class StateThread extends Thread
{


// -----------------------------------------------------------------------------
// State definitions
// -----------------------------------------------------------------------------

// The thread has left the waiting state, but is not yet ready.
final static byte STATE_PREPARED = 0;

// The thread is prepared to run, but has not yet been started.
final static byte STATE_READY = 1;

// The thread has started, and is now running.
final static byte STATE_RUNNING = 2;

// Someone has asked the thread to abort
final static byte STATE_ABORTING = 3;

// The thread has aborted, and is quitting soon.
final static byte STATE_ABORTED = 4;

// The thread has ended gracefully.
final static byte STATE_ENDED = 5;

// The thread was created but not yet ready to run.
final static byte STATE_WAITING = 6;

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
// marks a ready thread to a running state. fails if not ready.
// -----------------------------------------------------------------------------

public synchronized boolean markRunning() {

  // The only path into running; changeState has no case that targets STATE_RUNNING.
  if (state == STATE_READY) {
    state = STATE_RUNNING;
    return true;
  }

  return false;
}



// -----------------------------------------------------------------------------
// checks for a state-change.
// if state is finished or aborted, switch back to waiting and return the change.
// -----------------------------------------------------------------------------

public synchronized byte consumeState() {

  // -1 matches no state constant, so callers can tell "nothing to consume" from a real state.
  byte result = -1;

  // check for a change.
  // if found, set back to waiting, and return original state.
  if (state == STATE_ENDED || state == STATE_ABORTED || state == STATE_ABORTING) {
    result = state;
    // Resetting to waiting makes the change reported once only, and lets prepare() start the next
    // cycle.
    state = STATE_WAITING;
  }

  return result;
}



public synchronized boolean isRunning() {
  return (this.state == STATE_RUNNING);
}



// -----------------------------------------------------------------------------
// Requests that the Thread quit as soon as practical
// -----------------------------------------------------------------------------

public synchronized boolean requestStop() {
  // Succeeds only from running; a ready thread must use changeState(STATE_ABORTED) instead, and
  // any other state returns false.
  return changeState(STATE_ABORTING);
}



// -----------------------------------------------------------------------------
// Accessors
// -----------------------------------------------------------------------------

public synchronized boolean isReady() {
  return (this.state == STATE_READY);
}



/**
 * Transitions allowed: ready or running to ended, ready to aborted, running to aborting, prepared
 * to ready. Anything else is refused with false and the state is untouched.
 */
protected synchronized boolean changeState(byte newState) {

  // Allow a transition to "ended", if the thread is ready or running.
  // or, allow a transition to "aborted" from "ready".
  // or, allow a transition to "aborting" from "running".
  // or, allow transition to "ready", from "prepared"
  if ((newState == STATE_ENDED &&
       (this.state == STATE_READY || this.state == STATE_RUNNING)) ||
      (newState == STATE_ABORTED && this.state == STATE_READY) ||
      (newState == STATE_ABORTING && this.state == STATE_RUNNING) ||
      (newState == STATE_READY && this.state == STATE_PREPARED)) {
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
