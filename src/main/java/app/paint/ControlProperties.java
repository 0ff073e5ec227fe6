package app.paint;

import app.binary.PropertyHolder;

/**
 * The properties of a control's format; each is identified by one of its EProperty constants.
 */
public interface ControlProperties extends PropertyHolder {
  final static class EProperty extends PropertyHolder.EProperty {
    private static int nextIndex = 0;

    @Override
    public int getNextPosition() {
      return nextIndex++;
      }
    }
  }
