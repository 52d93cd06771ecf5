package com.calvitro.engine.control.autoclass;

/**
 * Describes the property setter / getter methods of the MaxProjectType class.
 */
public interface MaxProjectType {

  /**
   * This property defines the Project path type,
   * 0  global path.
   * 1  relative path.
   */
  void setProjectPathType(int projectPathType);

  /**
   * This property defines the Project path type.
   */
  public int getProjectPathType();

  /**
   * This property defines the Project name.
   */
  void setProjectName(java.lang.String projectName);

  /**
   * Getter method for element {@link #setProjectName(String)).
   * 
   * return ProjectName {@link String)returned to the user.
   */
  public String getProjectName();
  /**
   * This property defines the DisplayerName of the project
   *
   */
  void setProjectDisplayName(java.lang.String projectDisplayName);

  /**
   * Getter method for element {@link #setProjectDisplayName(String)).
   * 
   * return DisplayerName {@link String)returned to the user.
   */
  public java.lang.String getProjectDisplayName();

            
  /**
   * This property defines the path of the project
   *
   */
  void setProjectPath(java.lang.String projectPath);

  /**
   * Getter method for element {@link #setProjectPath(String)).
   * 
   * return ProjectPath {@link String)returned to the user.
   */
  public java.lang.String getProjectPath();
 
  /**
   * This property defines the description of the project
   *
   */
  void setprojectDesc(java.lang.String projectDesc);

  /**
   * Getter method for element {@link #setprojectDesc(String)).
   * 
   * return description of the project
   */
  public java.lang.String getprojectDesc();
}
