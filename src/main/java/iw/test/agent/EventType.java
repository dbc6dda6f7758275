/*
 * Names the events that watch registers callbacks for and fireEvent fires: success and error when
 * a watched service ends either way, and end on both.
 */
package iw.test.agent;

enum EventType {

    success,
    error,
    end
}
