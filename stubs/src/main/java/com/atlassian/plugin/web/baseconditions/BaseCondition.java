// Stand-in for the host's web-fragment condition mark; the conditions' own methods come from their base class.
package com.atlassian.plugin.web.baseconditions;

public interface BaseCondition {
}
