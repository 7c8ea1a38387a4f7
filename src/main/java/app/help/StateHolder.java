/*
 * Wraps a single BackgroundStyle built in the constructor; getState hands every caller that same
 * object.
 */
package app.help;

import style.BackgroundStyle;

public class StateHolder {

    private BackgroundStyle state;

    public StateHolder(){
        state = new BackgroundStyle();
    }

    public BackgroundStyle getState(){
        return this.state;
    }

}
