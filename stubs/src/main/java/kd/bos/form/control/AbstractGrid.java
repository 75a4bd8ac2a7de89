// Stand-in for the platform's kd.bos.form.control.AbstractGrid: base grid control with row selection and paging state.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int row) {
        this.selectRows = new int[] {row};
    }

    public void selectRows(int row, boolean clearOthers) {
        if (clearOthers) {
            this.selectRows = new int[] {row};
            return;
        }
        int[] rows = new int[selectRows.length + 1];
        System.arraycopy(selectRows, 0, rows, 0, selectRows.length);
        rows[selectRows.length] = row;
        this.selectRows = rows;
    }

    public static class GridState {
        private int currentPageIndex;
        private int pageRows;
        private int[] selectedRows = new int[0];

        public int getCurrentPageIndex() {
            return currentPageIndex;
        }

        public void setCurrentPageIndex(int currentPageIndex) {
            this.currentPageIndex = currentPageIndex;
        }

        public int getPageRows() {
            return pageRows;
        }

        public void setPageRows(int pageRows) {
            this.pageRows = pageRows;
        }

        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
