// Stand-in for the platform's kd.bos.form.control.Search: search box control.
package kd.bos.form.control;

public class Search extends Control {
    private String searchKey;

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /** The text the box shows. */
    public String getSearchKey() {
        return searchKey;
    }
}
