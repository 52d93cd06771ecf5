package com.calvitro.engine.control.autoclass;

/**
 * Concrete implementation of the MaxProjectType class.
 */
public class MaxProjectTypeImpl implements MaxProjectType {
 
	/**
	 * ProjectName property determines project name.
	 */
	private java.lang.String ProjectName;
	/**
	 * ProjectDisplayName property determines project displayname.
	 */
	private java.lang.String ProjectDisplayName;
	/**
	 * ProjectPathType property determines project path type.
	 */
	private int ProjectPathType;
	/**
	 * ProjectPath property determines project storage path.
	 */
	private java.lang.String ProjectPath;
	/**
	 * ProjectDesc property determines project description.
	 */
	private java.lang.String ProjectDesc;
    /**
     * lastmodiProject property determines last modify time.
     */
	public long lastmodiProject = -100;
  /**
   * Setter method for element {@link ProjectName}.
   * 
   * @param ProjectName
   * {@link #setProjectName(String)} parameter.
   */
  public void setProjectName(java.lang.String ProjectName) { 
    this.ProjectName = ProjectName; 
  }


  /**
   * Getter method for element {@link ProjectName}.
   * 
   * @return ProjectName {@link #setProjectName)returned to the user.
   */
  public java.lang.String getProjectName() {
    return ProjectName;
  }

  /**
   * Setter method for element {@link ProjectPathType}.
   * 
   * @param ProjectPathType
   *          {@link #setProjectPathType)  parameter.
   */
  public void setProjectPathType(int ProjectPathType) {
    this.ProjectPathType = ProjectPathType;
  }


  /**
   * Getter method for element {@link ProjectPathType}.
   * 
   * @return ProjectPathType {@link #setProjectPathType)returned to the user.
   */
  public int getProjectPathType() {
    return ProjectPathType;
  }

  /**
   * Setter method for element {@link ProjectDisplayName}.
   * 
   * @param ProjectDisplayName
   * {@link #setProjectDisplayName(String)} parameter.
   */
  public void setProjectDisplayName(java.lang.String ProjectDisplayName) { 
    this.ProjectDisplayName = ProjectDisplayName; 
  }


  /**
   * Getter method for element {@link ProjectDisplayName}.
   * 
   * @return ProjectDisplayName {@link #setProjectDisplayName)returned to the user.
   */
  public java.lang.String getProjectDisplayName() {
    return ProjectDisplayName;
  }
 
  /**
   * Setter method for element {@link ProjectDesc}.
   * 
   * @param ProjectDesc
   *          {@link #setprojectDesc)  parameter.
   */
  public void setprojectDesc(java.lang.String ProjectDesc) {
    this.ProjectDesc = ProjectDesc;
  }


  /**
   * Getter method for element {@link ProjectDesc}.
   * 
   * @return ProjectDesc {@link #setprojectDesc)returned to the user.
   */
  public java.lang.String getprojectDesc() {
    return ProjectDesc;
  }
  
  
  /**
   * Setter method for element {@link ProjectPath}.
   * 
   * @param ProjectPath
   *          {@link #setProjectPath)  parameter.
   */
  public void setProjectPath(java.lang.String ProjectPath) {
    this.ProjectPath = ProjectPath;
  }


  /**
   * Getter method for element {@link ProjectPath}.
   * 
   * @return ProjectPath {@link #setProjectPath)returned to the user.
   */
  public java.lang.String getProjectPath() {
    return ProjectPath;
  }

}
