/*
 * Holds the settings of a file chooser and the file picked with it. setFileFilters turns extension
 * filters into two parallel arrays, display names and semicolon-joined patterns, and resets the
 * default filter to the first entry. setSelectedFile runs the file validator and keeps the
 * resulting status for callers. It stores the file and its directory only when that status is
 * valid, so the validator must be set first.
 */
package com.tallarix.gear.rice.wizards.general;

import com.tallarix.rice.dashboardsuite.util.validator.IValidator;
import com.tallarix.rice.dashboardsuite.util.validator.ValidationStatus;
import com.tallarix.swingbean.chooser.ExtendedFileNameExtensionFilter;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

public abstract class FileOptions {

	private IValidator<File> fileValidator;
	private String[] allowedTypes;
	private String[] filterExtensions;
	/**
	 * Index into the filter arrays of the entry a chooser should preselect.
	 */
	private int filterExtensionIndex = 0;
	private String preferencesPrefix = null;

	/**
	 * Directory of the last valid selection, ending in the platform separator.
	 */
	private String fileDir;
	private File selectedFile;
	private ValidationStatus validationStatus;
	
	public FileOptions() {
		
	}
	
	/**
	 * @return the validationStatus
	 */
	public ValidationStatus getValidationStatus() {
		return validationStatus;
	}

	/**
	 * @param fileDir the fileDir to set
	 */
	public void setFileDir(String fileDir) {
		this.fileDir = fileDir;
	}

	/**
	 * @return the fileDir
	 */
	public String getFileDir() {
		return fileDir;
	}

	/**
	 * @return the selectedFile
	 */
	public File getSelectedFile() {
		return selectedFile;
	}

	/**
	 * @return the preferencesPrefix
	 */
	public String getPreferencesPrefix() {
		return preferencesPrefix;
	}

	/**
	 * @param preferencesPrefix the preferencesPrefix to set
	 */
	public void setPreferencesPrefix(String preferencesPrefix) {
		this.preferencesPrefix = preferencesPrefix;
	}

	/**
	 * @param selectedFile the selectedFile to set
	 */
	public void setSelectedFile(File selectedFile) {
		// Cleared first, so a rejected file leaves no earlier selection behind.
		this.selectedFile = null;
		validationStatus = this.fileValidator.isValid(selectedFile);
		if (validationStatus.isValid()) {
			this.selectedFile = selectedFile;
			// For example, a valid file /data/run.csv sets fileDir to "/data/" where the separator
			// is a forward slash.
			fileDir = this.selectedFile.getParent() + File.separator;
		}
	}
	
	public void setFileFilters(ExtendedFileNameExtensionFilter[] fileFilters, boolean selectAll) {
		Collection<String> allowedTypes = new LinkedList<String>();
		Collection<String> allowedExtensions = new LinkedList<String>();
		// Index i of allowedTypes and of allowedExtensions describe the same filter.
		for (ExtendedFileNameExtensionFilter filter : fileFilters) {
			allowedTypes.add(filter.getDescription());
			String[] filterExtensions = filter.getExtensions();
			StringBuffer sb = new StringBuffer();
			for (String ext : filterExtensions) {
				// For example, extensions csv and txt become "*.csv;*.txt"; a filter with no
				// extensions gives an empty pattern.
				if (sb.length() > 0) {
					sb.append(";");
				}
				sb.append("*." + ext);
			}
			allowedExtensions.add(sb.toString());
		}
		// The catch-all entry goes last so index 0 still selects the first supplied filter.
		if (selectAll) {
			allowedTypes.add("All Files (*.*)");
			allowedExtensions.add("*.*");
		}
		this.setDefaultFilterIndex(0);
		this.setAllowedTypes(allowedTypes.toArray(new String[allowedTypes.size()]));
		this.setFilterExtensions(allowedExtensions.toArray(new String[allowedExtensions.size()]));
	}

	/**
	 * @return the allowedTypes
	 */
	public String[] getAllowedTypes() {
		return allowedTypes;
	}

	/**
	 * @param allowedTypes the allowedTypes to set
	 */
	public void setAllowedTypes(String[] allowedTypes) {
		this.allowedTypes = allowedTypes;
	}

	/**
	 * @return the filterExtensions
	 */
	public String[] getFilterExtensions() {
		return filterExtensions;
	}

	/**
	 * @param filterExtensions the filterExtensions to set
	 */
	public void setFilterExtensions(String[] filterExtensions) {
		this.filterExtensions = filterExtensions;
	}
	
	public int getDefaultFilterIndex() {
		return filterExtensionIndex;
	}
	
	public void setDefaultFilterIndex(int index) {
		this.filterExtensionIndex = index;
	}
	
	protected IValidator<File> getFileValidator() {
		return fileValidator;
	}

	protected void setFileValidator(IValidator<File> fileValidator) {
		this.fileValidator = fileValidator;
	}
	
	public abstract String getSummaryLabel();
	public abstract String getSummary();
}
