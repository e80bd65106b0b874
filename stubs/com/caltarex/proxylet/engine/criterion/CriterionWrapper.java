// Stand-in for the host platform's proxylet engine: a criterion with its name and description.
package com.caltarex.proxylet.engine.criterion;

public class CriterionWrapper
{
  private String _name;
  private String _description;
  private Criterion _criterion;

  public String getName()
  {
    return _name;
  }

  public void setName(String name)
  {
    _name = name;
  }

  public void setDescription(String description)
  {
    _description = description;
  }

  public Criterion getCriterion()
  {
    return _criterion;
  }

  public void setCriterion(Criterion criterion)
  {
    _criterion = criterion;
  }
}
