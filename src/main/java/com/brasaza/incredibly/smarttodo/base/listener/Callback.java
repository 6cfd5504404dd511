package com.brasaza.incredibly.smarttodo.base.listener;

import com.brasaza.incredibly.smarttodo.base.model.Label;

/**
 * Called by the label dialogs when a label has been created or updated.
 */
public interface Callback {
    void onUpdate(Label label);
}
