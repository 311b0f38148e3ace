/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView: the served library keeps
 * exceptionLabel() package-private, so app.text.StringBuilderUtil could not call it.
 * Only that member is here.
 */
package androidx.recyclerview.widget;

public class RecyclerView {

    // A short description of the view, for error messages.
    public String exceptionLabel() {
        return " " + super.toString();
    }
}
