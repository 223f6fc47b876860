package wt.clients.step;

public class ChooserOptions extends wt.clients.beans.query.ChooserOptions {
}
