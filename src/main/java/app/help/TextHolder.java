/*
 * Holds one Label built in the constructor; getText returns that same instance.
 */
package app.help;

import model.Label;

public class TextHolder  {

    private Label text;

    public TextHolder(){

        this.text= new Label("");
    }


    public Label getText(){
        return text;
    }


}
