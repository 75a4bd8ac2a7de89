// Stand-in for the platform's kd.bos.form.OpenStyle: how a form to be shown is opened.
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
