/*
 * Abstract subclass of BaseFragment that adds no members of its own.
 */
package app.ui.screens;

public abstract class BaseStationFragment extends BaseFragment {}
