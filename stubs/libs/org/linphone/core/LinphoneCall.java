// Stand-in for liblinphone's LinphoneCall: a call and its state.
package org.linphone.core;

public class LinphoneCall {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingRinging, Connected, StreamsRunning, Error, CallEnd, CallReleased
    }

    final LinphoneAddress remote;
    State state = State.Idle;

    LinphoneCall(LinphoneAddress remote) {
        this.remote = remote;
    }

    public State getState() {
        return state;
    }
}
