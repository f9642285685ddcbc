package com.sylario.ndk.ojcf.preferences.ui;

import com.sylario.ndk.ojcf.core.CardProfile;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * Label provider for the card profile table. Each row element must be a CardProfile, or the casts
 * throw ClassCastException.
 */
public class CardProfileTableLabelProvider extends LabelProvider implements ITableLabelProvider {

    // table column indexes
	private static final String TEXT_UNKNOWN = ""; //$NON-NLS-1$
	/**
	 * These indexes must match the order in which the table's columns are created.
	 */
	private static final int COL_NAME = 0;
	private static final int COL_PROFILE_ID = 1;
	private static final int COL_DESCRIPTION = 2;


	/**
	 * Gets the image (an error or warning icon if there is a problem with this
	 * card profile, <code>null</code> otherwise).
	 * @param element This is the card profile.
	 * @return Returns the image or <code>null</code>.
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object, int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		Image image = null;
		// The cast runs before the column check, so it applies to every column.
		CardProfile cardProfile = (CardProfile) element;
		if (columnIndex == COL_NAME) {
			// A profile with no status is shown with the error icon, the same as an error.
			IStatus status = cardProfile.getStatus();
			if (status == null) {
				image = JFaceResources
						.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
			} else {
				if (status.getSeverity() == IStatus.WARNING) {
					image = JFaceResources
							.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
				}
				// Only WARNING and ERROR get an icon. Any other severity, such as OK or INFO,
				// leaves the name cell without an image.
				if (status.getSeverity() == IStatus.ERROR) {
					image = JFaceResources
							.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
				}
			}
		}
		return image;
	}

	/**
	 * Gets the text for the column.
	 * @param element This is the card profile to get information from to create the text.
	 * @return Returns the text.
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object, int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		// A column index outside the three known ones yields the empty string.
		String text = TEXT_UNKNOWN;
		CardProfile cardProfile = (CardProfile) element;
		switch (columnIndex) {
		case COL_NAME :
			text = cardProfile.getName();
			break;

		case COL_PROFILE_ID :
			text = cardProfile.getId();
			break;

		case COL_DESCRIPTION :
			text = cardProfile.getDescription();
			break;
		}
		return text;
	}
}
