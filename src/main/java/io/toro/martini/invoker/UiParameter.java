/*
 * Extends a parameter with settings for a user interface: an input field type, default values
 * keyed by kind, a list of suggested options and whether other values are accepted.
 */
package io.toro.martini.invoker;

import io.toro.martini.service.annotation.ESBDefaultValueType;
import io.toro.martini.service.annotation.InputTypeField;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class UiParameter extends Parameter {
	private InputTypeField inputTypeField = InputTypeField.TEXT;
	private Map<ESBDefaultValueType, String> defaultValues = new HashMap<>();
	private List<String> defaultOptions = new LinkedList<>();
	private boolean allowOtherOptions = false;

	UiParameter(int index, String name, Class<?> type, String description, boolean optional) {
		super(index, name, type, description, optional);
	}

	UiParameter(Parameter parameter) {
		// Only the base fields are copied; the UI settings start at their defaults.
		this(parameter.index(), parameter.name(), parameter.type(), parameter.description(), parameter.optional());
	}

	public String getDefaultValue(ESBDefaultValueType type) {
		// Yields null when no value was added for that kind.
		return defaultValues.get(type);
	}

	void addDefaultValue(ESBDefaultValueType type, String defaultValue) {
		defaultValues.put(type, defaultValue);
	}

	/**
	 * Returns the stored list itself, so changes made through it are visible here;
	 * setDefaultOptions likewise keeps the caller's list without copying.
	 */
	public List<String> getDefaultOptions() {
		return defaultOptions;
	}

	void setDefaultOptions(List<String> defaultOptions) {
		this.defaultOptions = defaultOptions;
	}

	public boolean isAllowOtherOptions() {
		return allowOtherOptions;
	}

	void setAllowOtherOptions(boolean allowOtherOptions) {
		this.allowOtherOptions = allowOtherOptions;
	}

	public InputTypeField getInputTypeField() {
		return inputTypeField;
	}

	void setInputTypeField(InputTypeField inputTypeField) {
		this.inputTypeField = inputTypeField;
	}

}
