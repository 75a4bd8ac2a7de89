// Stand-in for the platform's kd.bos.mvc.base.BaseView: the server-side page of a base-data form.
package kd.bos.mvc.base;

import kd.bos.mvc.form.FormView;

public class BaseView extends FormView {
}
