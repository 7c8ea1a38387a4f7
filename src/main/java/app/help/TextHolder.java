package app.help;

import ui.ProtocolInfo;

public class TextHolder  {

    private ProtocolInfo text;

    /**
     * Starts with an empty string, so getText never returns null.
     */
    public TextHolder(){

        this.text= new ProtocolInfo("");
    }


    public ProtocolInfo getText(){
        return text;
    }


}
